// Stand-in for the form platform's data entity: a plain in-memory version, not the platform itself.
// Values are read by property name or by a dotted path through references ("project.id"); a reference
// may be set by its row or its pk, and a pk is read as the row it names.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import standin.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop instanceof DynamicCollectionProperty
                    ? new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this)
                    : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            return read(prop);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    /** The value of the property at this index of the type's properties. */
    public Object get(int index) {
        return read((DynamicProperty) type.getProperties().get(index));
    }

    private Object read(DynamicProperty prop) {
        Object value = values.get(prop.getName());
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.find(((BasedataProp) prop).getBaseEntityId(), value);
            values.put(prop.getName(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(name, prop.convert(value));
    }

    /** The value at the path, a referenced row given as its pk. */
    private Object plainValue(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        Object value = plainValue(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = plainValue(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The row (or entity) whose collection holds this row; set when the row is added to it. */
    transient Object parent;

    public Object getParent() {
        return parent;
    }

    /** The stand-in's own: a detached deep copy in which references are kept by pk, as a database row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }

    private final DataEntityState dataEntityState = new DataEntityState(this);

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
