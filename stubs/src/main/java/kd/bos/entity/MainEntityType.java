// Stand-in for the form platform's main entity type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String displayName;
    private String appId;

    public MainEntityType(String name) {
        super(name);
        this.displayName = name;
    }

    public String getDisplayNameText() {
        return displayName;
    }

    public void setDisplayNameText(String displayName) {
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String alias;

    /** The main table ("alias" in the metadata file), or null. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** This entity and its entries (and theirs), by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = (EntryType) ((EntryProp) p).getItemType();
                all.put(entry.getName(), entry);
                addEntries(entry, all);
            }
        }
    }

    @Override
    public IDataEntityProperty findProperty(String propName) {
        for (EntityType type : getAllEntities().values()) {
            if (type.getProperty(propName) != null) {
                return type.getProperty(propName);
            }
        }
        return null;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }
}
