// Stand-in for the form platform's collection property: a plain in-memory version, not the platform itself.
// Its value is the collection of rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String type, DynamicObjectType itemType) {
        super(name, type);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
