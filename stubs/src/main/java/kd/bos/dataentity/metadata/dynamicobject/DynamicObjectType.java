// Stand-in for the form platform's dynamic entity type: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String primaryKeyName = "id";

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        // This stub builds a new list on each call, so adding to or removing from it never changes
        // the type; the platform returns the type's own collection.
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(properties.values());
        return result;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.containsKey(property.getName()) ? property.getOrdinal() : properties.size());
        properties.put(property.getName(), property);
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get(primaryKeyName);
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A copy of the type that takes new properties on its own: entries get copies of their row types. */
    @Override
    public Object clone() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new LinkedHashMap<>();
            for (DynamicProperty p : properties.values()) {
                if (p instanceof EntryProp) {
                    EntryProp entry = new EntryProp(p.getName(), (DynamicObjectType) ((EntryProp) p).getItemType().clone());
                    entry.setDisplayNameText(p.getDisplayNameText());
                    copy.registerProperty(entry);
                } else {
                    copy.properties.put(p.getName(), p);
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
