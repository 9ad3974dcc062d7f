/*
 * Fills the entryentity grid from the builder's data rows and records what saving needs later.
 * load picks a plain layout (one grid row per data row) or a matrix layout keyed by row dimensions
 * and column-dimension values. It writes cells inside a model init block, evaluates formulas row
 * by row and adds a total row when configured. It then stores the original write-back values and
 * the total row indices in the page cache as JSON. applyLockState must run after load, because it
 * relies on the loaded row count, the builder's matrix index and the total row indices.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 分录模式报表的数据加载：数据行按行维度键合并为网格行、按列维度值分到各列，载入报表分录，
 * 计算公式与合计行，并把各单元格的原值存入页面缓存（保存时据此找出改过的单元格）
 */
public class PdsEntryGridDataLoader {

    /** 页面缓存：各网格行可回写单元格的原值 */
    static final String PAGE_ORIGINAL = "eg_original";
    /** 页面缓存：合计行行号 */
    static final String PAGE_AGG_ROWS = "eg_agg_rows";

    private final IFormView view;
    private final PdsSpreadFullConfig config;
    private final PdsEntryGridBuilder builder;
    private int loadedRowCount;
    /**
     * Starts empty, so the cache write and applyLockState still work when no total row is added.
     */
    private int[] aggRowIndices = new int[0];
    private List<Map<String, Object>> lastLoadedDataList;

    public PdsEntryGridDataLoader(IFormView view, PdsSpreadFullConfig config, PdsEntryGridBuilder builder) {
        this.view = view;
        this.config = config;
        this.builder = builder;
    }

    /**
     * 载入报表分录
     */
    public void load() {
        List<Map<String, Object>> dataList = builder.getDataList() == null ? new ArrayList<>() : builder.getDataList();
        LinkedHashMap<String, String> dims = builder.getColDimValues();
        // Null or empty column dimensions give one grid row per data row; otherwise rows are
        // merged by row key.
        List<Map<String, Object>> gridRows = dims == null || dims.isEmpty() ? plainRows(dataList) : matrixRows(dataList, dims);
        IDataModel model = view.getModel();
        // Cell writes and evaluation happen between beginInit and endInit, with endInit in finally
        // so the model leaves init mode even when an error is thrown.
        model.beginInit();
        try {
            for (Map<String, Object> gridRow : gridRows) {
                int index = model.createNewEntryRow(PdsEntryGridBuilder.ENTRY_KEY);
                gridRow.forEach((key, value) -> model.setValue(key, value, index));
            }
            loadedRowCount = gridRows.size();
            for (int row = 0; row < loadedRowCount; row++) {
                // Formulas are evaluated for data rows only, before the total row exists.
                PdsEntryGridEditHandler.evaluateRow(model, builder, row);
            }
            // The total row is added only when at least one data row loaded; its label goes into
            // the first visible row dimension column, and evaluateAggRows receives the data row
            // count and the total row index.
            if (config.isTotalRow() && loadedRowCount > 0) {
                int index = model.createNewEntryRow(PdsEntryGridBuilder.ENTRY_KEY);
                for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                    if (column.isRowDim() && !column.isIdColumn()) {
                        model.setValue(column.getKey(), ResManager.loadKDString("合计", "PdsEntryGridDataLoader_0", "scm-pds-common"), index);
                        break;
                    }
                }
                aggRowIndices = new int[] {index};
                PdsEntryGridEditHandler.evaluateAggRows(model, builder, loadedRowCount, aggRowIndices);
            }
        } finally {
            model.endInit();
        }
        // Read after init ends, so formula results are included; one map per data row, none for
        // the total row, holding only write-back columns as text.
        List<Map<String, String>> originals = new ArrayList<>();
        for (int row = 0; row < loadedRowCount; row++) {
            Map<String, String> values = new LinkedHashMap<>();
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                if (column.isWriteBack()) {
                    values.put(column.getKey(), PdsSpreadHelper.strVal(model.getValue(column.getKey(), row)));
                }
            }
            originals.add(values);
        }
        // Both values are stored as JSON strings and parsed back by readOriginals and readAggRows.
        view.getPageCache().put(PAGE_ORIGINAL, JSON.toJSONString(originals));
        view.getPageCache().put(PAGE_AGG_ROWS, JSON.toJSONString(aggRowIndices));
        lastLoadedDataList = dataList;
    }

    /** 没有列维度：一个数据行一个网格行 */
    private List<Map<String, Object>> plainRows(List<Map<String, Object>> dataList) {
        List<Map<String, Object>> gridRows = new ArrayList<>();
        for (Map<String, Object> data : dataList) {
            Map<String, Object> gridRow = new LinkedHashMap<>();
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                // Formula columns are left unset here; evaluateRow fills them afterwards.
                if (!column.getMapping().hasFormula()) {
                    gridRow.put(column.getKey(), cellValue(data, column));
                }
            }
            gridRows.add(gridRow);
        }
        return gridRows;
    }

    /**
     * 有列维度：同一行维度键的数据行合为一个网格行，各数据行的值按其列维度放入对应列；
     * 同一单元格只取第一条数据行。记下网格单元格到数据源行序号的映射
     */
    private List<Map<String, Object>> matrixRows(List<Map<String, Object>> dataList, LinkedHashMap<String, String> dims) {
        LinkedHashMap<String, Map<String, Object>> byRowKey = new LinkedHashMap<>();
        Map<String, Integer> cellSource = new LinkedHashMap<>();
        for (int index = 0; index < dataList.size(); index++) {
            Map<String, Object> data = dataList.get(index);
            String rowKey = buildRowKey(data, config);
            // Grid rows keep the first-seen order of their row keys.
            Map<String, Object> gridRow = byRowKey.computeIfAbsent(rowKey, k -> new LinkedHashMap<>());
            String dim = resolveColDim(data, config, dims);
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                // Row dimension cells take their values from the first data row with that key.
                if (column.isRowDim() && !gridRow.containsKey(column.getKey())) {
                    gridRow.put(column.getKey(), cellValue(data, column));
                }
            }
            // A data row outside every dimension, or a second row for an already filled cell, only
            // contributes row dimension values; e.g. two data rows with key X| and dimension A:
            // the first fills amount_A, the second is skipped.
            if (dim == null || cellSource.containsKey(rowKey + "|" + dim)) {
                continue;
            }
            cellSource.put(rowKey + "|" + dim, index);
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                if (dim.equals(column.getDimKey()) && !column.getMapping().hasFormula()) {
                    gridRow.put(column.getKey(), cellValue(data, column));
                }
            }
        }
        List<String> dimKeys = new ArrayList<>(dims.keySet());
        List<String> rowKeys = new ArrayList<>(byRowKey.keySet());
        // Row-major: with 2 row keys and dimensions A, B, C, cell (row 1, B) is index 1*3+1 = 4,
        // holding the data row index that filled it or -1.
        int[] matrix = new int[rowKeys.size() * dimKeys.size()];
        Arrays.fill(matrix, -1);
        for (int row = 0; row < rowKeys.size(); row++) {
            for (int ci = 0; ci < dimKeys.size(); ci++) {
                Integer source = cellSource.get(rowKeys.get(row) + "|" + dimKeys.get(ci));
                matrix[row * dimKeys.size() + ci] = source == null ? -1 : source;
            }
        }
        builder.setMatrixToSourceIndexArray(matrix, dimKeys.size());
        return new ArrayList<>(byRowKey.values());
    }

    private static Object cellValue(Map<String, Object> data, PdsEntryGridBuilder.GridColumn column) {
        String alias = column.getMapping().resolveAlias();
        // The _id column reads alias_id from the data row, the visible column reads alias.
        return data.get(column.isIdColumn() ? alias + "_id" : alias);
    }

    /** 行维度键：各行维度字段的值，每个后接“|” */
    static String buildRowKey(Map<String, Object> data, PdsSpreadFullConfig config) {
        StringBuilder key = new StringBuilder();
        for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("1")) {
            Object value = data.get(mapping.resolveAlias());
            // Null counts as empty and every value is followed by |, so values a and b give "a|b|"
            // and null and b give "|b|".
            key.append(value != null ? value.toString() : "").append("|");
        }
        return key.toString();
    }

    /** 数据行的列维度键：编码优先，其次名称；都不在列维度中时按名称反查，仍没有时为 null */
    static String resolveColDim(Map<String, Object> data, PdsSpreadFullConfig config, LinkedHashMap<String, String> dims) {
        PdsSpreadMatrixConfig display = config.getDisplayConfig();
        // Without a column group no data row belongs to any dimension.
        if (display == null || display.getColGroup() == null) {
            return null;
        }
        String fieldKey = display.getColGroup().getFieldKey();
        String key = PdsSpreadHelper.resolveDimKey(data, fieldKey, display.getColGroup().getCodeFieldKey());
        // If the key from resolveDimKey is unknown, the group field's text is compared with the
        // dimension names and the first match wins; an empty name never matches.
        if (dims.containsKey(key)) {
            return key;
        }
        String name = PdsSpreadHelper.strVal(data.get(fieldKey));
        for (Map.Entry<String, String> dim : dims.entrySet()) {
            if (!name.isEmpty() && name.equals(dim.getValue())) {
                return dim.getKey();
            }
        }
        return null;
    }

    /**
     * 锁定不可编辑的单元格：行维度、公式、锁定的列（全部锁定或预览时所有列），没有数据源行的单元格，合计行
     */
    public void applyLockState() {
        List<String> lockedColumns = new ArrayList<>();
        List<PdsEntryGridBuilder.GridColumn> editable = new ArrayList<>();
        // _id columns are skipped; the other columns are split into editable ones and ones locked
        // on every row (row index -1).
        for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
            if (column.isIdColumn()) {
                continue;
            }
            if (column.isEditable(config, builder.isPreviewMode())) {
                editable.add(column);
            } else {
                lockedColumns.add(column.getKey());
            }
        }
        if (!lockedColumns.isEmpty()) {
            view.setEnable(false, -1, lockedColumns.toArray(new String[0]));
        }
        int[] matrix = builder.getMatrixToSourceIndexArray();
        List<String> dimKeys = builder.getColDimValues() == null ? new ArrayList<>() : new ArrayList<>(builder.getColDimValues().keySet());
        // Per-cell locking needs a matrix index; a column without a dimension key gives indexOf -1
        // and is left alone.
        for (int row = 0; matrix != null && row < loadedRowCount; row++) {
            for (PdsEntryGridBuilder.GridColumn column : editable) {
                int ci = dimKeys.indexOf(column.getDimKey());
                // A negative index means no data row stands behind this cell, so the cell is
                // locked.
                if (ci >= 0 && matrix[row * dimKeys.size() + ci] < 0) {
                    view.setEnable(false, row, column.getKey());
                }
            }
        }
        // Total rows are locked in every column that is otherwise editable.
        for (int row : aggRowIndices) {
            for (PdsEntryGridBuilder.GridColumn column : editable) {
                view.setEnable(false, row, column.getKey());
            }
        }
    }

    /** 载入的网格行数（不含合计行） */
    public int getLoadedRowCount() {
        return loadedRowCount;
    }

    /** 合计行行号 */
    public int[] getAggRowIndices() {
        return aggRowIndices;
    }

    /** 本次载入的数据行 */
    public List<Map<String, Object>> getLastLoadedDataList() {
        return lastLoadedDataList;
    }

    /** 页面缓存中的合计行行号 */
    static int[] readAggRows(IFormView view) {
        String json = view.getPageCache().get(PAGE_AGG_ROWS);
        // A missing or empty cache entry gives an empty array.
        if (json == null || json.isEmpty()) {
            return new int[0];
        }
        List<Integer> rows = JSON.parseArray(json, Integer.class);
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** 页面缓存中各网格行可回写单元格的原值 */
    static List<Map<String, String>> readOriginals(IFormView view) {
        String json = view.getPageCache().get(PAGE_ORIGINAL);
        List<Map<String, String>> originals = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            // Each row is rebuilt as a string-to-string map with non-null values turned to text; a
            // missing cache entry gives an empty list.
            for (Object row : JSON.parseArray(json)) {
                Map<String, String> values = new LinkedHashMap<>();
                ((Map<?, ?>) row).forEach((key, value) -> values.put((String) key, value == null ? null : value.toString()));
                originals.add(values);
            }
        }
        return originals;
    }
}
