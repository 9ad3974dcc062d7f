// Stand-in for the form platform's base-data reference property: a plain in-memory version, not the
// platform itself. The value is the referenced row; a pk may be set and is read as the row it names.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Metadata;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    /** A row is kept as it is; a pk is kept in the target entity's pk type and read later as its row. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        Object pk = Metadata.getEntityType(baseEntityId).getPrimaryKey().convert(value);
        return "".equals(pk) || Long.valueOf(0L).equals(pk) ? null : pk;
    }
}
