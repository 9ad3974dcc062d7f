// Stand-in for the form platform's attachment property: a plain in-memory version, not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {

    public AttachmentProp(String name) {
        super(name, "attachment");
    }
}
