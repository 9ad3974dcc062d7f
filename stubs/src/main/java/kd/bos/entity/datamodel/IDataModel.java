// Stand-in for the form platform's data model: a plain in-memory version, not the platform itself.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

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

    boolean isDataLoaded();

    /** True when values changed since the data was created, loaded or last marked unchanged. */
    boolean getDataChanged();

    void setDataChanged(boolean changed);

    MainEntityType getDataEntityType();

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    IDataEntityProperty getProperty(String key);

    /** Removes these rows of the entry. */
    void deleteEntryRows(String entryKey, int[] rowIndexs);
}
