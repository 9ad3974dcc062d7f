/*
 * Reads the uploaded bytes as UTF-8 CSV and checks that the header has every row dimension column
 * and, when column dimensions exist, the column group name or code column. Each record is matched
 * to an existing grid row by its row key and to a column dimension. Editable, non-basedata value
 * columns whose text differs are then set on the model. Afterwards formulas are re-evaluated only
 * on changed rows, and the aggregate rows are recomputed once. Failures set ctx to unsuccessful
 * and append a message; success puts the count of changed rows under updatedRows.
 */
package kd.scm.pds.common.spread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 报表导入（扩展标识 spread_import 的默认处理器）：读导出格式的 CSV 文件，按行维度找到网格行、按列分组找到列维度，
 * 写入可编辑的数值单元格，重算公式与合计行；结果 updatedRows 为更新的网格行数
 */
public class PdsSpreadImportHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext ctx) {
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        IDataModel model = ctx.getView().getModel();
        List<List<String>> records = parseCsv(new String(PdsSpreadHelper.getImportFileBytes(ctx), StandardCharsets.UTF_8));
        // An empty file, or a header with no records, counts as no data.
        if (records.size() < 2) {
            fail(ctx, ResManager.loadKDString("导入文件没有数据。", "PdsSpreadImportHandler_0", "scm-pds-common"));
            return;
        }
        List<String> header = records.get(0);
        LinkedHashMap<String, String> dims = PdsSpreadHelper.getImportColDimValues(ctx);
        List<String> missing = new ArrayList<>();
        for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("1")) {
            if (!header.contains(mapping.resolveAlias())) {
                missing.add(mapping.resolveAlias());
            }
        }
        PdsSpreadMatrixConfig display = config.getDisplayConfig();
        // The column group check applies only when column dimensions were supplied; either the
        // name or the code column satisfies it.
        if (dims != null && !dims.isEmpty() && display != null && display.getColGroup() != null
                && !header.contains(display.getColGroup().getFieldKey()) && !header.contains(display.getColGroup().getCodeFieldKey())) {
            missing.add(display.getColGroup().getFieldKey());
        }
        if (!missing.isEmpty()) {
            fail(ctx, String.format(ResManager.loadKDString("导入文件缺少列：%s。", "PdsSpreadImportHandler_1", "scm-pds-common"),
                    String.join(", ", missing)));
            return;
        }
        // The builder receives the supplied dimensions, or an empty map, and is used below only
        // for getColumn and the row and aggregate evaluation.
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(config, null);
        builder.setPreresolvedDimValues(dims == null ? new LinkedHashMap<>() : dims, null);
        int[] aggRows = PdsEntryGridDataLoader.readAggRows(ctx.getView());
        // Rows 0 to rowCount-1 are treated as data rows, so the aggregate rows are assumed to come
        // after them. For example, 12 entry rows with 1 aggregate row gives data rows 0 to 10.
        int rowCount = model.getEntryRowCount(PdsEntryGridBuilder.ENTRY_KEY) - aggRows.length;
        Map<String, Integer> gridRows = new HashMap<>();
        for (int row = 0; row < rowCount; row++) {
            Map<String, Object> values = new HashMap<>();
            for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("1")) {
                values.put(mapping.resolveAlias(), model.getValue(mapping.resolveAlias(), row));
            }
            // putIfAbsent keeps the first grid row when two rows share a key, so only that row
            // receives imported values.
            gridRows.putIfAbsent(PdsEntryGridDataLoader.buildRowKey(values, config), row);
        }
        Set<Integer> updated = new LinkedHashSet<>();
        for (List<String> record : records.subList(1, records.size())) {
            Map<String, Object> data = new HashMap<>();
            // In a short record the later columns are absent; in a long record, values beyond the
            // header are dropped.
            for (int i = 0; i < header.size() && i < record.size(); i++) {
                data.put(header.get(i), record.get(i));
            }
            Integer row = gridRows.get(PdsEntryGridDataLoader.buildRowKey(data, config));
            String dim = dims == null || dims.isEmpty() ? null : PdsEntryGridDataLoader.resolveColDim(data, config, dims);
            // A record with no matching grid row, or whose column dimension cannot be resolved
            // while dimensions exist, is skipped silently and not counted.
            if (row == null || dims != null && !dims.isEmpty() && dim == null) {
                continue;
            }
            for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("3")) {
                // With dimensions the column key is alias_dim, e.g. qty_C01; without them it is
                // the alias alone.
                PdsEntryGridBuilder.GridColumn column = builder.getColumn(dim == null ? mapping.resolveAlias() : mapping.resolveAlias() + "_" + dim);
                // Columns absent from the file leave the grid unchanged rather than clearing it.
                // Base data and non-editable columns are never written.
                if (column == null || !data.containsKey(mapping.resolveAlias()) || mapping.isBasedata()
                        || !column.isEditable(config, false)) {
                    continue;
                }
                String value = (String) data.get(mapping.resolveAlias());
                // isValueChanged decides the write, so 10 against 10.00 writes nothing and does
                // not count the row.
                if (PdsSpreadHelper.isValueChanged(PdsSpreadHelper.strVal(model.getValue(column.getKey(), row)), value)) {
                    model.setValue(column.getKey(), value, row);
                    updated.add(row);
                }
            }
        }
        // updated is a LinkedHashSet, so each row is evaluated once, in the order of its first
        // change.
        for (int row : updated) {
            PdsEntryGridEditHandler.evaluateRow(model, builder, row);
        }
        // Aggregate rows are recomputed even when no row changed.
        PdsEntryGridEditHandler.evaluateAggRows(model, builder, rowCount, aggRows);
        ctx.setSucced(true);
        ctx.getResultMap().put("updatedRows", String.valueOf(updated.size()));
    }

    private static void fail(ExtPluginContext ctx, String message) {
        ctx.setSucced(false);
        ctx.getMessage().append(message);
    }

    /** CSV 记录：引号内的逗号、换行与成对引号属于值；开头的 BOM 去掉，空行略过 */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // A leading U+FEFF byte order mark is dropped so it does not become part of the first
        // header name.
        String body = text.startsWith("\uFEFF") ? text.substring(1) : text;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote is one literal quote, and the index skips the
                // second one.
                if (c == '"' && i + 1 < body.length() && body.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (c == '"') {
                    // A closing quote only ends quoting; characters after it still join the same
                    // value, e.g. "a"b gives ab.
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                // Values are trimmed, so leading and trailing spaces are lost even inside quotes.
                record.add(value.toString().trim());
                value.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF is consumed as one line end; a lone CR or LF also ends a record.
                if (c == '\r' && i + 1 < body.length() && body.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(value.toString().trim());
                value.setLength(0);
                // A line holding a single empty value counts as blank and is skipped.
                if (!(record.size() == 1 && record.get(0).isEmpty())) {
                    records.add(record);
                }
                record = new ArrayList<>();
            } else {
                value.append(c);
            }
        }
        // A final record without a trailing line end is still kept, e.g. a,b with no newline gives
        // one record [a, b].
        if (value.length() > 0 || !record.isEmpty()) {
            record.add(value.toString().trim());
            records.add(record);
        }
        return records;
    }
}
