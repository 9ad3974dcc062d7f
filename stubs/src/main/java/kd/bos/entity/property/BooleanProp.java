// Stand-in for the form platform's boolean property: a plain in-memory version, not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name) {
        super(name, "boolean");
    }
}
