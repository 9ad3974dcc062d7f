/*
 * Applies the user's report edits to the source entry rows the report was rendered from. Changes
 * either arrive ready-made in the return data or are built from edited cells through the cell
 * mapping saved at render time, with display text converted back to field values. writeBack then
 * either sets values on the open parent form's model, leaving the save to the user, or loads the
 * owning bills, updates their entry rows and saves them in one batch.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 报表改动回写（扩展标识 spread_return 的默认处理器）：改过的单元格写回数据源分录行。
 * 打开报表的单据界面开着时写入其分录（由用户保存单据），否则写入并保存数据库中的单据。
 * 分录模式的改动在返回数据 spreadChanges 中；表格模式为 editedCells（“行|列” → 显示值），按单元格映射找到位置，
 * 写回后把改动放入返回数据
 */
public class PdsSpreadReturnHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext ctx) {
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(ctx);
        if (config == null || sourceObjs == null) {
            return;
        }
        Map<String, Object> returnData = PdsSpreadHelper.getReturnData(ctx);
        // The unchecked cast expects spreadChanges, when present, to be a list of
        // PdsSpreadCellChange.
        List<PdsSpreadCellChange> changes = returnData == null ? null : (List<PdsSpreadCellChange>) returnData.get("spreadChanges");
        if (changes == null) {
            // Changes built here are stored as new return data, replacing any earlier map, so
            // later readers find them under spreadChanges.
            changes = spreadChanges(ctx, config);
            Map<String, Object> data = new HashMap<>(2);
            data.put("spreadChanges", changes);
            PdsSpreadHelper.setReturnData(ctx, data);
        }
        // An entry key from the context overrides the one in the config.
        String entryKey = PdsSpreadHelper.getEntryEntityKey(ctx) != null ? PdsSpreadHelper.getEntryEntityKey(ctx) : config.getEntryEntityKey();
        writeBack(PdsSpreadHelper.getParentView(ctx), config, entryKey, sourceObjs, changes);
    }

    /** 表格模式改过的单元格 */
    private static List<PdsSpreadCellChange> spreadChanges(ExtPluginContext ctx, PdsSpreadFullConfig config) {
        List<PdsSpreadCellChange> changes = new ArrayList<>();
        Map<String, Object> editedCells = PdsSpreadHelper.getEditedCells(ctx);
        PdsSpreadCellMapping cellMapping = PdsSpreadHelper.getCellMapping(ctx);
        if (editedCells == null || cellMapping == null) {
            return changes;
        }
        for (Map.Entry<String, Object> edited : editedCells.entrySet()) {
            // Keys are sheet row and column, for example 3|4. Cells not registered as editable are
            // ignored.
            String[] rowCol = edited.getKey().split("\\|");
            PdsSpreadCellMapping.CellRef ref = cellMapping.findCell(Integer.parseInt(rowCol[0]), Integer.parseInt(rowCol[1]));
            if (ref == null) {
                continue;
            }
            Object value = edited.getValue();
            // Display text is converted using the mapping whose alias matches the cell. A cell
            // with no matching mapping keeps the raw edited value.
            for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappings()) {
                if (mapping.resolveAlias().equals(ref.getAlias())) {
                    value = PdsSpreadDisplayConverter.toFieldValue(PdsSpreadHelper.strVal(value), mapping, config);
                }
            }
            changes.add(new PdsSpreadCellChange(ref.getSpreadRow(), ref.getAlias(), ref.getSourceIndex(), ref.getFieldKey(),
                    ref.getOriginalValue(), value));
        }
        return changes;
    }

    /**
     * 改动写回数据源分录行
     */
    static void writeBack(IFormView parentView, PdsSpreadFullConfig config, String entryKey, List<DynamicObject> sourceObjs,
            List<PdsSpreadCellChange> changes) {
        // Writing to the parent form happens only when it shows the same entity as the report
        // config; otherwise bills are updated and saved directly.
        boolean toParent = parentView != null && config.getEntityKey().equals(parentView.getEntityId());
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (PdsSpreadCellChange change : changes) {
            // A change whose source index falls outside the source list is skipped.
            if (change.getSourceIndex() < 0 || change.getSourceIndex() >= sourceObjs.size()) {
                continue;
            }
            DynamicObject source = sourceObjs.get(change.getSourceIndex());
            String field = PdsSpreadMatrixDataLoader.fieldPath(change.getFieldKey(), entryKey);
            if (toParent) {
                IDataModel parentModel = parentView.getModel();
                // Rows not found in the parent's entry are skipped without error.
                int row = indexOf(parentModel.getEntryEntity(entryKey), source);
                if (row >= 0) {
                    parentModel.setValue(field, change.getNewValue(), row);
                }
                continue;
            }
            Object rowPk = source.getPkValue();
            DynamicObject bill = null;
            // Bills already loaded are searched first, so several changes to one bill share one
            // loaded instance and one save.
            for (DynamicObject loaded : bills.values()) {
                bill = indexOf(loaded.getDynamicObjectCollection(entryKey), source) >= 0 ? loaded : bill;
            }
            if (bill == null) {
                // Otherwise the owning bill is found by querying for an entry row with this row's
                // primary key; if none exists, the change is dropped.
                DynamicObject[] found = BusinessDataServiceHelper.load(config.getEntityKey(), "id",
                        new QFilter[] {new QFilter(entryKey + ".id", "=", rowPk)});
                if (found.length == 0) {
                    continue;
                }
                bill = found[0];
                bills.put(bill.getPkValue(), bill);
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            // The loaded rows are different objects from the source rows, so indexOf matches them
            // here by primary key.
            rows.get(indexOf(rows, source)).set(field, change.getNewValue());
        }
        if (!bills.isEmpty()) {
            // All touched bills are saved together after every change has been applied.
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
    }

    /** 分录行的位置：同一对象，或主键相同 */
    private static int indexOf(DynamicObjectCollection rows, DynamicObject source) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == source) {
                return i;
            }
        }
        Object pk = source.getPkValue();
        // A null key, or one whose text is 0, never matches by key, so such rows can be found only
        // by identity.
        for (int i = 0; pk != null && !"0".equals(pk.toString()) && i < rows.size(); i++) {
            if (pk.equals(rows.get(i).getPkValue())) {
                return i;
            }
        }
        return -1;
    }
}
