// Stand-in for the form platform's main entity type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private String displayName;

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
}
