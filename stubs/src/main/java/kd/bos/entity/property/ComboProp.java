// Stand-in for the form platform's combo property: a plain in-memory version, not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name) {
        super(name, "combo");
    }
}
