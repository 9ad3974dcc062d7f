// Stand-in for the form platform's multi-basedata property: a plain in-memory version, not the platform
// itself. Its rows hold the referenced row in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, "mulbasedata", itemType);
    }
}
