// Stand-in for the form platform's assistant-data (a picked value of a value set) property: a plain in-memory version, not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AssistantProp extends DynamicProperty {

    public AssistantProp(String name) {
        super(name, "assistant");
    }
}
