// Stand-in for the form platform's main entity type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    /** A header field, an entry or a field of an entry, by its key; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        if (getProperty(name) != null) {
            return getProperty(name);
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                return ((EntryProp) p).getItemType().getProperty(name);
            }
        }
        return null;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }
}
