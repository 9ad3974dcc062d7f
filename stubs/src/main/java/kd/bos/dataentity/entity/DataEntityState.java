// Stand-in for the form platform's data entity state: which properties the user changed: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {

    private final BitSet bizChanged = new BitSet();

    /** Marks the property at this ordinal as changed by the user, or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
