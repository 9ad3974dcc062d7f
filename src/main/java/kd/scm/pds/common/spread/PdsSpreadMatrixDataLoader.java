/*
 * Turns the entry rows of business bills into plain maps keyed by mapping alias, which the render
 * handler lays out as spreadsheet rows. loadRows gathers the entry rows of every bill that matches
 * the filters and can drop rows by entry status. mapDynamicObjects converts them in the same
 * order, so a row's list index is its source index. fieldPath is shared with rendering and
 * write-back to strip the entry prefix.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表取数：业务单据分录行与按字段映射展开的数据行
 */
public class PdsSpreadMatrixDataLoader {

    private PdsSpreadMatrixDataLoader() {
    }

    /**
     * 分录行转为数据行：每行一个 Map，键为字段映射的别名（基础资料取名称，另有 别名_id 为主键、
     * 字段.number / 字段.name 为编码与名称），行序即数据源序号
     *
     * @param mappings 字段映射
     * @param sourceObjs 分录行
     * @param entryEntityKey 分录标识，字段以“分录.”开头时去掉
     */
    public static List<Map<String, Object>> mapDynamicObjects(List<PdsSpreadFullConfig.FieldMapping> mappings,
            List<DynamicObject> sourceObjs, String entryEntityKey) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // A null source list gives an empty result rather than an error.
        if (sourceObjs == null) {
            return dataList;
        }
        for (DynamicObject obj : sourceObjs) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (PdsSpreadFullConfig.FieldMapping mapping : mappings) {
                String field = fieldPath(mapping.getFieldKey(), entryEntityKey);
                // A formula mapping whose field is not a property of the row is skipped, and its
                // value is computed at render time instead; a non-formula mapping with a non-blank
                // key is always read.
                if (field == null || mapping.hasFormula() && !has(obj, field)) {
                    continue;
                }
                Object value = obj.get(field);
                // A reference value adds extra keys. For example, alias supplier on field supplier
                // gives supplier_id for the key, supplier.number (null if the entity has no number
                // property) and supplier.name, and supplier itself then holds the display string
                // instead of the object.
                if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    row.put(mapping.resolveAlias() + "_id", ref.getPkValue());
                    row.put(field + ".number", ref.getDataEntityType().getProperty("number") == null ? null : ref.get("number"));
                    row.put(field + ".name", PdsSpreadHelper.strVal(ref));
                    value = PdsSpreadHelper.strVal(ref);
                }
                row.put(mapping.resolveAlias(), value);
            }
            dataList.add(row);
        }
        return dataList;
    }

    /**
     * 按过滤条件取业务单据的分录行；实体有分录状态字段时只取正常状态的行
     */
    public static List<DynamicObject> loadRows(PdsSpreadFullConfig config, QFilter[] qfilters) {
        List<DynamicObject> rows = new ArrayList<>();
        // Bills are loaded in id order, so entry rows are joined bill by bill in that order.
        for (DynamicObject bill : BusinessDataServiceHelper.load(config.getEntityKey(), "id", qfilters, "id")) {
            rows.addAll(bill.getDynamicObjectCollection(config.getEntryEntityKey()));
        }
        return PdsSpreadCacheManager.hasEntryStatusField(config) ? PdsSpreadCacheManager.filterByEntryStatus(rows) : rows;
    }

    /** 分录行上的字段路径 */
    static String fieldPath(String fieldKey, String entryEntityKey) {
        if (fieldKey == null || fieldKey.trim().isEmpty()) {
            return null;
        }
        // For example, fieldKey entry.price with entry key entry gives price; a key without that
        // prefix, or any key when the entry key is null, is returned unchanged.
        return entryEntityKey != null && fieldKey.startsWith(entryEntityKey + ".")
                ? fieldKey.substring(entryEntityKey.length() + 1) : fieldKey;
    }

    private static boolean has(DynamicObject obj, String field) {
        // Only the first segment of a dotted path is checked, so base.name counts as present
        // whenever base is a property.
        return obj.getDataEntityType().getProperty(field.split("\\.")[0]) != null;
    }
}
