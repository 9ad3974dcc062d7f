// Stand-in for the form platform's entry (row) type: a plain in-memory version, not the platform itself.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
