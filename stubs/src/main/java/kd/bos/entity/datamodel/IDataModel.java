// Stand-in for the form platform's data model: a plain in-memory version, not the platform itself.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    void setDataChanged(boolean changed);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    /** The live row at this index of the entry. */
    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);
}
