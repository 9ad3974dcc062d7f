// Stand-in for the form platform's data entity state: a plain in-memory version, not the platform itself.
// An entity comes from the database when the data store holds a row with its pk.
package kd.bos.dataentity.entity;

import standin.DataStore;
import standin.Metadata;

public class DataEntityState {

    private final DynamicObject entity;

    DataEntityState(DynamicObject entity) {
        this.entity = entity;
    }

    public boolean getFromDatabase() {
        String name = entity.getDataEntityType().getName();
        Object pk = entity.getPkValue();
        return pk != null && !"0".equals(pk.toString()) && Metadata.exists(name) && DataStore.find(name, pk) != null;
    }
}
