/*
 * Builds a one-sheet workbook map from the report configuration and hands it to a custom
 * spreadsheet control. Source rows come from the context or are loaded from the query filters and
 * mapped by PdsSpreadMatrixDataLoader. Each row becomes one sheet row below a header row of field
 * captions. Cells that may be written back are left unlocked and recorded in a
 * PdsSpreadCellMapping, which is stored in the context so PdsSpreadReturnHandler can turn edits
 * back into source-row changes.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 表格模式报表的渲染（扩展标识 spread_render 的默认处理器）：数据源分录行按字段映射生成工作簿
 * （首行为字段标题，一个分录行一行），发给表格控件；可回写的数值单元格不锁定，并记下其原值与回写位置
 */
public class PdsSpreadRenderHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 工作簿的表单名 */
    public static final String SHEET_NAME = "Sheet1";

    @Override
    public void process(ExtPluginContext ctx) {
        IFormView view = ctx.getView();
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        if (config == null) {
            return;
        }
        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(ctx);
        QFilter[] qfilters = PdsSpreadHelper.getQfilters(ctx);
        boolean preview = PdsSpreadHelper.isPreviewMode(ctx);
        // Rows are loaded only when none were supplied, filters exist and this is not a preview.
        // Storing them back in the context keeps the list the return handler indexes into
        // identical to the one rendered here.
        if (sourceObjs == null && qfilters != null && !preview) {
            sourceObjs = PdsSpreadMatrixDataLoader.loadRows(config, qfilters);
            PdsSpreadHelper.setSourceObjs(ctx, sourceObjs);
        }
        List<PdsSpreadFullConfig.FieldMapping> mappings = new ArrayList<>();
        // Mappings with a blank field key are dropped, so column indexes count only the remaining
        // mappings and stay in line with mapDynamicObjects, which skips the same ones.
        for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappings()) {
            if (mapping.getFieldKey() != null && !mapping.getFieldKey().trim().isEmpty()) {
                mappings.add(mapping);
            }
        }
        // A preview renders only the header row.
        List<Map<String, Object>> dataList = preview ? new ArrayList<>()
                : PdsSpreadMatrixDataLoader.mapDynamicObjects(mappings, sourceObjs, config.getEntryEntityKey());
        boolean writable = config.needWriteBack() && !config.isLockAll() && !preview;

        Map<String, Object> dataTable = new LinkedHashMap<>();
        Map<String, Object> header = new LinkedHashMap<>();
        for (int col = 0; col < mappings.size(); col++) {
            header.put(String.valueOf(col), cell(caption(config, mappings.get(col)), true, null));
        }
        // Key 0 is the header row, and data row i is stored under key i+1.
        dataTable.put("0", header);
        PdsSpreadCellMapping cellMapping = new PdsSpreadCellMapping();
        for (int index = 0; index < dataList.size(); index++) {
            Map<String, Object> data = dataList.get(index);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int col = 0; col < mappings.size(); col++) {
                PdsSpreadFullConfig.FieldMapping mapping = mappings.get(col);
                Object value = mapping.hasFormula() ? formulaValue(mapping, data) : data.get(mapping.resolveAlias());
                String display = PdsSpreadDisplayConverter.toDisplay(value, mapping, config);
                // Editing needs write-back enabled, no lock-all flag and no preview. Even then,
                // only role 3 mappings that are not formulas, not locked and not base data get
                // unlocked cells.
                boolean editable = writable && "3".equals(mapping.getRole()) && !mapping.hasFormula() && !mapping.isLocked()
                        && !mapping.isBasedata();
                row.put(String.valueOf(col), cell(display, !editable,
                        editable ? PdsSpreadDisplayConverter.resolveComboItems(mapping.resolveAlias(), config) : null));
                if (editable) {
                    // For example, the third data row (index 2) in column 4 is recorded as sheet
                    // row 3, column 4, source index 2, with the displayed text as its original
                    // value.
                    cellMapping.addEditableCell(new PdsSpreadCellMapping.CellRef(index + 1, col, display, index,
                            mapping.getFieldKey(), mapping.resolveAlias()));
                }
            }
            dataTable.put(String.valueOf(index + 1), row);
        }
        Map<String, Object> sheet = new LinkedHashMap<>();
        sheet.put("name", SHEET_NAME);
        // The row count includes the header row.
        sheet.put("rowCount", dataList.size() + 1);
        sheet.put("columnCount", mappings.size());
        sheet.put("isProtected", true);
        sheet.put("data", Collections.singletonMap("dataTable", dataTable));
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("sheets", Collections.singletonMap(SHEET_NAME, sheet));

        CustomControl control = view.getControl(PdsSpreadHelper.getControlKey(ctx));
        control.setData(book);
        PdsSpreadHelper.setCellMapping(ctx, cellMapping);
    }

    private static Map<String, Object> cell(String value, boolean locked, List<String> comboItems) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("value", value);
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("locked", locked);
        // A validator is added only when there are combo items, so other cells carry just the
        // locked flag.
        if (comboItems != null && !comboItems.isEmpty()) {
            style.put("validator", comboItems);
        }
        cell.put("style", style);
        return cell;
    }

    private static Object formulaValue(PdsSpreadFullConfig.FieldMapping mapping, Map<String, Object> data) {
        // The formula is given the row map's get as its lookup, so only keys present in the row
        // map (aliases and the extra _id, .number and .name keys) can supply values.
        return new PdsEntryGridEditHandler.Formula(mapping.getFormula(), data::get).evaluate();
    }

    private static String caption(PdsSpreadFullConfig config, PdsSpreadFullConfig.FieldMapping mapping) {
        String field = PdsSpreadMatrixDataLoader.fieldPath(mapping.getFieldKey(), config.getEntryEntityKey());
        MainEntityType type = MetadataServiceHelper.getDataEntityType(config.getEntityKey());
        IDataEntityProperty prop = type == null || field == null ? null : type.findProperty(field);
        // Falls back to the alias when the entity type, the field path or a DynamicProperty for
        // that path cannot be found.
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDisplayNameText() : mapping.resolveAlias();
    }
}
