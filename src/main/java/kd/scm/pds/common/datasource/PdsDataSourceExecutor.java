/*
 * Reads the one pds_datasource configuration whose main object is the given form and turns it into
 * a PdsDataSourceResult. loadProfile registers every entry-type target with its field mappings and
 * field definitions. execute then reloads the configuration, marks the enabled data-source targets
 * and appends the rows found by querySourceRows. querySourceRows builds equality filters from the
 * bill's key and match fields, then adds the saved filter condition. getAttachSources,
 * querySourceRows, jsonRows and str are also used by PdsMobAttachLoader, so changing their
 * behaviour changes attachment loading too. Every call queries the database, and execute loads the
 * configuration twice.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据源取数：按表单（主单据）已保存的数据源配置（pds_datasource）取各目标分录的数据
 */
public class PdsDataSourceExecutor {

    /** 目标类型：分录 */
    public static final String TARGET_ENTRY = "1";
    /** 目标类型：附件 */
    public static final String TARGET_ATTACH = "2";
    /** 取值方式：数据源 */
    public static final String VALUE_DATASOURCE = "1";

    private PdsDataSourceExecutor() {
    }

    /**
     * 表单的数据源配置：分录类型、各目标分录的字段映射与字段类型，不含数据
     *
     * @param formId 表单（配置的主单据）
     * @return 没有配置时为 null
     */
    public static PdsDataSourceResult loadProfile(String formId) {
        // Without a configuration for the form the whole result is null, not an empty result.
        DynamicObject config = loadConfig(formId);
        if (config == null) {
            return null;
        }
        PdsDataSourceResult result = new PdsDataSourceResult(config.getString("entrytype"));
        for (DynamicObject source : config.getDynamicObjectCollection("entryentity")) {
            // Only targets of type "1" are profiled here; attachment targets are read by
            // getAttachSources instead.
            if (!TARGET_ENTRY.equals(source.getString("targettype"))) {
                continue;
            }
            String entryKey = source.getString("targetkey");
            // Every entry target is registered as NONE first, so it has a row list and mappings
            // even when its data source is disabled.
            result.addTarget(entryKey, PdsDataSourceResult.Source.NONE);
            // Each JSON row is an object keyed by the FIELD_FIELDS names. A row without
            // targetfield is skipped, and a repeated targetfield overwrites the earlier mapping.
            for (Map<String, Object> field : jsonRows(source.getString("field_json"))) {
                String target = str(field.get("targetfield"));
                if (StringUtils.isBlank(target)) {
                    continue;
                }
                // sourcefield may be null here; the mapping still records the target field.
                result.getFieldMaps(entryKey).put(target, str(field.get("sourcefield")));
                result.getFieldTypes(entryKey).put(target, new PdsDataSourceResult.DataSourceField(
                        str(field.get("datatype")), str(field.get("basedataentity")), str(field.get("colname"))));
            }
        }
        return result;
    }

    /**
     * 按配置取数：每个启用的分录数据源，按数据源关键字段 = 主单据关键字段、主单据匹配与过滤条件查询数据源，
     * 按排序规则排序（配置了数据源分录时取其分录行），收集到目标分录
     *
     * @param formId 表单（配置的主单据）
     * @param billObj 主单据数据
     * @param view 表单界面
     * @return 没有配置时为 null
     */
    public static PdsDataSourceResult execute(String formId, DynamicObject billObj, IFormView view) {
        PdsDataSourceResult result = loadProfile(formId);
        if (result == null) {
            return null;
        }
        for (DynamicObject source : loadConfig(formId).getDynamicObjectCollection("entryentity")) {
            // Only enabled entry targets whose valuetype is "1" are queried; the rest keep NONE
            // and an empty row list from loadProfile.
            if (!TARGET_ENTRY.equals(source.getString("targettype")) || !source.getBoolean("sourceenable")
                    || !VALUE_DATASOURCE.equals(source.getString("valuetype"))) {
                continue;
            }
            String entryKey = source.getString("targetkey");
            // addTarget replaces NONE with DATASOURCE, and a later NONE never downgrades it.
            result.addTarget(entryKey, PdsDataSourceResult.Source.DATASOURCE);
            // Rows are appended, so two configuration rows with the same targetkey add up in one
            // list. A blank bizentrykey yields the source bills themselves as rows.
            result.getEntryDataMap().get(entryKey).addAll(querySourceRows(source, billObj, source.getString("bizentrykey")));
        }
        return result;
    }

    /**
     * 表单配置的启用附件数据源
     */
    static List<DynamicObject> getAttachSources(String formId) {
        DynamicObject config = loadConfig(formId);
        List<DynamicObject> sources = new ArrayList<>();
        // A missing configuration gives an empty list, never null.
        for (DynamicObject source : config == null ? Collections.<DynamicObject>emptyList()
                : config.getDynamicObjectCollection("entryentity")) {
            // Unlike execute, valuetype is not checked for attachment sources.
            if (TARGET_ATTACH.equals(source.getString("targettype")) && source.getBoolean("sourceenable")) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * 数据源中与主单据匹配的数据：分录标识为空时为单据，否则为这些单据该分录的行
     */
    static List<DynamicObject> querySourceRows(DynamicObject source, DynamicObject billObj, String entryKey) {
        String srcEntity = source.getString("srcbizobject");
        List<QFilter> filters = new ArrayList<>();
        // The first filter ties the data source to the bill: sourcekey must equal the value of the
        // bill's mainkey field, with base data reduced to its primary key by value().
        filters.add(new QFilter(source.getString("sourcekey"), "=", value(billObj, source.getString("mainkey"))));
        for (Map<String, Object> match : jsonRows(source.getString("match_json"))) {
            String queryField = str(match.get("queryfield"));
            String valueField = str(match.get("valuefield"));
            // A match row with either side blank is ignored. For example queryfield "supplier"
            // with valuefield "supplier" adds supplier = the bill's supplier primary key.
            if (!StringUtils.isBlank(queryField) && !StringUtils.isBlank(valueField)) {
                filters.add(new QFilter(queryField, "=", value(billObj, valueField)));
            }
        }
        String condition = source.getString("condition");
        if (!StringUtils.isBlank(condition)) {
            // Each simple row of the saved FilterCondition becomes a QFilter with its field name,
            // compare type and value exactly as stored.
            for (SimpleFilterRow row : SerializationUtils.fromJsonString(condition, FilterCondition.class).getFilterRow()) {
                filters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
            }
        }
        // The sort text comes from the referenced sort rule's own orderby field; with no rule the
        // order argument is null.
        DynamicObject sortRule = source.getDynamicObject("orderby");
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntity, "id", filters.toArray(new QFilter[0]),
                sortRule == null ? null : sortRule.getString("orderby"));
        List<DynamicObject> rows = new ArrayList<>();
        // Rows follow bill order first, then each bill's entry row order.
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(entryKey)) {
                rows.add(bill);
            } else {
                rows.addAll(bill.getDynamicObjectCollection(entryKey));
            }
        }
        return rows;
    }

    private static DynamicObject loadConfig(String formId) {
        // Configurations are ordered by id, so when several exist for one form the first one
        // returned wins.
        DynamicObject[] configs = BusinessDataServiceHelper.load("pds_datasource", "id,entrytype,entryentity",
                new QFilter("mainobject", "=", formId).toArray(), "id");
        return configs.length == 0 ? null : configs[0];
    }

    private static Object value(DynamicObject obj, String key) {
        // Reference values are replaced by their primary key so that QFilter compares ids. Other
        // values, including null, pass through unchanged.
        Object value = obj.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> jsonRows(String json) {
        // Blank JSON gives an empty immutable list, so callers can loop without a null check but
        // must not add to it.
        if (StringUtils.isBlank(json)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(json)) {
            // Every array element must be a JSON object; any other element fails with
            // ClassCastException.
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    /**
     * null stays null here rather than becoming the text "null".
     */
    static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
