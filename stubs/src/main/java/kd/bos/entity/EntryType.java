// Stand-in for the form platform's entry (row) type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }

    private String displayName = getName();

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public void setDisplayNameText(String displayName) {
        this.displayName = displayName;
    }
}
