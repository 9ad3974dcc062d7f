// Part of the form platform stand-in (not the platform itself): the data model of one view. Setting a value
// fires propertyChanged to the view's plug-ins, except between beginInit and endInit.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class Model extends AbstractFormDataModel {

    private final View view;
    private MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;

    Model(View view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
    }

    /** The entity type a plug-in gave the form when it opened. */
    void setEntityType(MainEntityType entityType) {
        type = entityType;
        data = new DynamicObject(type);
    }

    /** Loads a stored row; a form that is a layout of another bill ("parent") shows that bill's row. */
    void load(Object pk) {
        String parent = Metadata.get(type.getName()).parent;
        if (parent != null) {
            DynamicObject row = DataStore.find(parent, pk);
            if (row == null) {
                throw new IllegalArgumentException("no " + parent + " row with pk " + pk);
            }
            data = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && row.getDataEntityType().getProperty(p.getName()) != null) {
                    data.set(p.getName(), row.get(p.getName()));
                }
            }
            dataChanged = false;
            return;
        }
        DynamicObject row = DataStore.find(type.getName(), pk);
        if (row == null) {
            throw new IllegalArgumentException("no " + type.getName() + " row with pk " + pk);
        }
        data = row;
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The property of a header field, an entry or an entry field (of a sub-entry too), or null. */
    DynamicProperty findProperty(String key) {
        return (DynamicProperty) type.findProperty(key);
    }

    /** The entry (or sub-entry) a field belongs to, or null for a header field. */
    String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        EntryProp entry = entryHolding(type, key);
        if (entry != null) {
            return entry.getName();
        }
        throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
    }

    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        return getEntryEntity(entry).get(rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
    }

    @Override
    public Object getValue(String key) {
        return target(key, -1).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return target(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        int row = entry == null ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        DynamicObject target = target(key, row);
        Object oldValue = target.get(key);
        target.set(key, value);
        dataChanged = true;
        if (initDepth == 0) {
            DynamicProperty prop = target.getDataEntityType().getProperty(key);
            target.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
            ChangeData change = new ChangeData(row, target, oldValue, target.get(key));
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        // a sub-entry shows the rows of the current row of its entry
        String parent = entryOf(entryKey);
        return getEntryEntity(parent).get(getEntryCurrentRowIndex(parent)).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Adds a row at the end, makes it the current row and fires afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(entry, new RowDataEntity[] {new RowDataEntity(index, row)})));
        return index;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> added = new ArrayList<>();
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
            added.add(new RowDataEntity(rows.size() - 1, row));
        }
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(entry, added.toArray(new RowDataEntity[0]))));
    }

    /** Fires beforeDeleteRow, which may keep the row; else removes it and fires afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        int[] rowIndexs = {rowIndex};
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rowIndexs);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        getEntryEntity(entryKey).remove(rowIndex);
        setEntryCurrentRowIndex(entryKey, Math.max(0, Math.min(rowIndex, getEntryRowCount(entryKey) - 1)));
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entry, rowIndexs)));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean isDataLoaded() {
        return data != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
    }

    /** The row of the entry at this index, or null when there is none. */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    /** The property of a header field, an entry or an entry field, or null. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return findProperty(key);
    }

    /** The entry, at any depth, whose rows hold this property. */
    private static EntryProp entryHolding(DynamicObjectType owner, String key) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                EntryProp entry = rowType.getProperty(key) != null ? (EntryProp) p : entryHolding(rowType, key);
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Deletes the rows one by one, the last first, so that each index names the row it named before. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        int[] rows = rowIndexs.clone();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, rows[i]);
        }
    }
}
