/*
 * Resolves the column-group values of a spread report from its data rows and puts them into the
 * plugin context. process picks the rows, either the given source objects or rows loaded by the
 * context filters, and maps them with the config's field mappings. It then hands the mapped list
 * to resolveColDims, which fills both the key → name map and the key → label map that go back into
 * the context.
 */
package kd.scm.pds.common.spread;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 列维度解析（扩展标识 entrygrid_dim_resolve 的默认处理器）：列分组字段在数据行中的取值，按出现顺序；
 * 按过滤条件取数时，取到的数据行一并交给报表，免得再取一次
 */
public class PdsEntryGridDimResolver implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext ctx) {
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        if (config == null) {
            return;
        }
        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(ctx);
        QFilter[] qfilters = PdsSpreadHelper.getQfilters(ctx);
        // Loading happens here only when no rows were given but filters were, and only then is the
        // mapped list cached below. Given rows are instead cut down to entry status A when the
        // entity has that field.
        boolean queried = sourceObjs == null && qfilters != null;
        if (queried) {
            sourceObjs = PdsSpreadMatrixDataLoader.loadRows(config, qfilters);
        } else if (sourceObjs != null && PdsSpreadCacheManager.hasEntryStatusField(config)) {
            sourceObjs = PdsSpreadCacheManager.filterByEntryStatus(sourceObjs);
        }
        List<Map<String, Object>> dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(config.getFieldMappings(),
                sourceObjs, config.getEntryEntityKey());
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        PdsSpreadHelper.setColDimValues(ctx, resolveColDims(config, dataList, details));
        PdsSpreadHelper.setColDetailValues(ctx, details);
        if (queried) {
            PdsSpreadHelper.setCachedQueryDataList(ctx, dataList);
        }
    }

    /**
     * 列维度：维度键（编码，没有时为名称）→ 名称；配置没有列分组时为空
     *
     * @param details 填入维度键 → “编码 名称”
     */
    public static LinkedHashMap<String, String> resolveColDims(PdsSpreadFullConfig config, List<Map<String, Object>> dataList,
            LinkedHashMap<String, String> details) {
        LinkedHashMap<String, String> dims = new LinkedHashMap<>();
        PdsSpreadMatrixConfig display = config.getDisplayConfig();
        if (display == null || display.getColGroup() == null || dataList == null) {
            return dims;
        }
        String fieldKey = display.getColGroup().getFieldKey();
        String codeKey = display.getColGroup().getCodeFieldKey();
        // Keys are kept in first-seen order, and a repeated key keeps the name from its first row.
        // Example: rows (code S01, name Steel), (S01, Steel) and (no code, Misc) give dims
        // S01→Steel and Misc→Misc, and details S01→"S01 Steel" and Misc→"Misc".
        for (Map<String, Object> row : dataList) {
            String key = PdsSpreadHelper.resolveDimKey(row, fieldKey, codeKey);
            // Rows with no dim key add no column.
            if (key.isEmpty() || dims.containsKey(key)) {
                continue;
            }
            String name = PdsSpreadHelper.strVal(row.get(fieldKey));
            dims.put(key, name.isEmpty() ? key : name);
            details.put(key, key.equals(name) || name.isEmpty() ? key : key + " " + name);
        }
        return dims;
    }
}
