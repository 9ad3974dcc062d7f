// Stand-in for the form platform's dynamic entity type: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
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
}
