// Stand-in for the form platform's data entity state: whether it is stored, and which properties the user changed: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.entity;

import java.util.BitSet;

import standin.DataStore;
import standin.Metadata;

public class DataEntityState {

    private final DynamicObject entity;

    private final BitSet bizChanged = new BitSet();

    DataEntityState(DynamicObject entity) {
        this.entity = entity;
    }

    /** An entity comes from the database when the data store holds a row with its pk. */
    public boolean getFromDatabase() {
        // The state is worked out from the data store on every call in this stub, whereas the
        // platform keeps a flag that is set when the entity is loaded or saved.
        String name = entity.getDataEntityType().getName();
        Object pk = entity.getPkValue();
        return pk != null && !"0".equals(pk.toString()) && Metadata.exists(name) && DataStore.find(name, pk) != null;
    }

    /** Marks the property at this ordinal as changed by the user, or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
