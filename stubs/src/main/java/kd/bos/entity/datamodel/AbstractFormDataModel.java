// Stand-in for the form platform's form data model base class: a plain in-memory version, not the platform itself.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one row per row of the setter at the end of the entry, with its values. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
