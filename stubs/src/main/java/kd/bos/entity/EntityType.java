// Stand-in for the form platform's entity type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** A property of this entity; a main entity also finds the fields of its entries. */
    public IDataEntityProperty findProperty(String propName) {
        return getProperty(propName);
    }
}
