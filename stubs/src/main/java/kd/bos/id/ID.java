// Stand-in for the form platform's id generator; ids come from the stand-in's data store: a plain in-memory version, not the platform itself.
package kd.bos.id;

import standin.DataStore;

public class ID {

    public static long genLongId() {
        return DataStore.nextId();
    }
}
