// Stand-in for the form platform's multi-basedata property: a plain in-memory version, not the platform
// itself. Its rows hold the referenced row in "fbasedataid".
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, "mulbasedata", itemType);
    }

    /** A row collection is kept as it is; pks (a list, an array or "pk1,pk2" text) become its rows. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), null);
        Collection<?> pks = value instanceof Collection ? (Collection<?>) value : value instanceof Object[]
                ? Arrays.asList((Object[]) value) : value == null || "".equals(value) ? Collections.emptyList()
                : Arrays.asList(value.toString().split(","));
        for (Object pk : pks) {
            rows.addNew().set("fbasedataid", pk instanceof String ? ((String) pk).trim() : pk);
        }
        return rows;
    }
}
