/*
 * Converts between a form's entry rows or its filter grid and JSON strings kept in text columns.
 * Sub-entry rows leave through serializeSubEntryToJson as a list of field-to-value maps and come
 * back through loadSubEntryFromJson, which appends one new row per map. Filter conditions live in
 * the "filtergridap" control: the loading methods clear the grid, bind it to an entity number,
 * then apply a parsed condition, and readFilterGridConditionJson turns the grid's current
 * condition back into JSON. The page cache key "pds_ds_last_grid_entity" remembers which entity
 * the grid was last bound to, so loadFilterGridFromModel rebinds only when the source entity
 * changes.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 子分录 JSON 持久化辅助: 把前端 IDataModel 行集合与字符串列互转.
 *
 * <p>过滤条件通过 FilterGrid 读写并序列化为 JSON ({@link #readFilterGridConditionJson(IFormView)},
 * {@link #bindFilterGridAndApplyJson}); 子分录行通过 {@link #serializeSubEntryToJson} 序列化,
 * 通过 {@link #loadSubEntryFromJson} 回显.</p>
 */
final class PdsJsonPersistHelper {

    private static final Log LOGGER = LogFactory.getLog(PdsJsonPersistHelper.class);

    /**
     * 子分录 JSON 长度超过该值时记录告警.
     */
    private static final int JSON_LENGTH_WARN_THRESHOLD = 4000;

    private PdsJsonPersistHelper() {
    }

    /**
     * 判断 JSON 字符串反序列化后的 {@link FilterCondition} 是否为空（或默认空对象）; 解析失败时视为非空。
     */
    static boolean isFilterConditionJsonEmpty(String json) {
        // Blank or null text counts as empty, while text that fails to parse returns false, so an
        // unreadable stored value is kept and compared as it is rather than being folded into "no
        // condition".
        if (StringUtils.isBlank(json)) {
            return true;
        }
        try {
            FilterCondition fc =
                SerializationUtils.fromJsonString(json, FilterCondition.class);
            return isFilterConditionEmpty(fc);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean isFilterConditionEmpty(FilterCondition cond) {
        if (cond == null) {
            return true;
        }
        try {
            // A condition counts as empty when it has no filter rows, whether the row list is null
            // or has no items.
            return cond.getFilterRow() == null || cond.getFilterRow().isEmpty();
        } catch (RuntimeException ignored) {
            // If reading the rows throws, the condition is judged by its JSON instead: it is empty
            // only if it serializes exactly like a freshly built FilterCondition.
            String json = SerializationUtils.toJsonString(cond);
            return json.equals(SerializationUtils.toJsonString(new FilterCondition()));
        }
    }

    static FilterCondition parseFilterCondition(String json) {
        // Blank or unparsable input yields null; each caller in this class then puts a new, empty
        // FilterCondition on the grid instead.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(json, FilterCondition.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 把 JSON 反序列化后的 rows 写进 entry 分录行集合.
     *
     * <p>值为 Map 的字段按 LocaleString 写入, 其余值直接 setValue.</p>
     */
    @SuppressWarnings("unchecked")
    static void loadSubEntryFromJson(IDataModel model, IFormView view,
                                     String entryKey,
                                     String json,
                                     String[] fields) {
        if (StringUtils.isBlank(json)) {
            return;
        }
        List<Map<String, Object>> rowList;
        try {
            // Parsed as a raw List whose elements are used as maps, the shape
            // serializeSubEntryToJson writes; a parse failure or an empty list returns without
            // touching the model or refreshing the view.
            rowList = SerializationUtils.fromJsonString(json, List.class);
        } catch (RuntimeException ignored) {
            return;
        }
        if (rowList == null || rowList.isEmpty()) {
            return;
        }
        for (Map<String, Object> map : rowList) {
            // Each map appends a new row and rows already in the entry stay, so loading the same
            // JSON twice into one entry doubles its rows.
            int rowIndex = model.createNewEntryRow(entryKey);
            // Only the listed fields are read: extra keys in the map are ignored, and a null or
            // missing value leaves the new row's default in place.
            for (String f : fields) {
                Object val = map.get(f);
                if (val == null) {
                    continue;
                }
                // A nested map is treated as a multilingual value of language-to-text pairs, e.g.
                // a map with two entries becomes a LocaleString with those two entries; pairs with
                // a null key or null value are dropped and the rest are stringified.
                if (val instanceof Map) {
                    LocaleString ls = new LocaleString();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) val).entrySet()) {
                        Object k = e.getKey();
                        Object v = e.getValue();
                        if (k != null && v != null) {
                            ls.put(String.valueOf(k), String.valueOf(v));
                        }
                    }
                    model.setValue(f, ls, rowIndex);
                } else {
                    model.setValue(f, val, rowIndex);
                }
            }
        }
        // The entry is refreshed once, after every row has been written.
        view.updateView(entryKey);
    }

    /**
     * 把子分录 rows 序列化为简单 List&lt;Map&lt;String,Object&gt;&gt; JSON（普通字段）.
     */
    static String serializeSubEntryToJson(IDataModel model, String entryKey, String[] fields) {
        // Null is returned for a missing or empty entry, and also below when every row is null, so
        // callers get null rather than an empty JSON array.
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> rowList = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row == null) {
                continue;
            }
            // LinkedHashMap keeps the keys in the order of the fields array; with 3 fields the
            // capacity is 6, whose resize threshold of 4 already holds all 3 entries.
            Map<String, Object> map = new LinkedHashMap<>(fields.length * 2);
            for (String f : fields) {
                // Every listed field is written, null values included, so each map in the output
                // has the same keys.
                map.put(f, row.get(f));
            }
            rowList.add(map);
        }
        if (rowList.isEmpty()) {
            return null;
        }
        String json = SerializationUtils.toJsonString(rowList);
        // Crossing the 4000-character threshold only logs a warning; the JSON is still returned
        // whole.
        if (json != null && json.length() > JSON_LENGTH_WARN_THRESHOLD) {
            LOGGER.warn(ResManager.loadKDString("[PdsJsonPersistHelper] serializeSubEntryToJson: entryKey={}, length={} 超出预警阈值 {}",
                    "PdsJsonPersistHelper_0", "scm-pds-formplugin", new Object[0]), entryKey, json.length(),
                JSON_LENGTH_WARN_THRESHOLD);
        }
        return json;
    }

    /**
     * 把选中分录数据加载到过滤条件 FilterGrid.
     */
    static void loadFilterGridFromModel(IFormView view, IDataModel model, String srcBizObject,
                                        DynamicObject row) {
        FilterGrid grid = view.getControl("filtergridap");
        if (grid == null) {
            return;
        }
        // A blank source entity unbinds the grid and clears the cached entity through
        // refreshFilterGridEntity.
        if (StringUtils.isBlank(srcBizObject)) {
            refreshFilterGridEntity(view, null);
            return;
        }
        String lastEntity = view.getPageCache().get("pds_ds_last_grid_entity");
        // The grid is cleared and rebound only when the entity differs from the cached one: moving
        // from a row on entity A to one on entity B rebinds, while moving between two rows on A
        // just replaces the condition.
        if (!srcBizObject.equals(lastEntity)) {
            grid.SetValue(new FilterCondition());
            grid.setEntityNumber(srcBizObject);
            grid.bindData(null);
            view.getPageCache().put("pds_ds_last_grid_entity", srcBizObject);
        }
        // The condition comes from the row's "condition" column; a null row or unreadable JSON
        // leaves an empty condition on the grid.
        FilterCondition cond = parseFilterCondition(row == null ? null : row.getString("condition"));
        grid.SetValue(cond != null ? cond : new FilterCondition());
        view.updateView("filtergridap");
    }

    /**
     * 把过滤条件 FilterGrid 绑定到指定实体.
     */
    static void refreshFilterGridEntity(IFormView view, String srcBizObject) {
        FilterGrid grid = view.getControl("filtergridap");
        if (grid == null) {
            return;
        }
        // The old value is cleared first so a condition built for the previous entity is not kept
        // once the grid is bound to another.
        grid.SetValue(new FilterCondition());
        if (StringUtils.isBlank(srcBizObject)) {
            grid.setEntityNumber(null);
            grid.bindData(null);
            // Removing the cached entity makes the next loadFilterGridFromModel call rebind for
            // whatever entity it gets.
            view.getPageCache().remove("pds_ds_last_grid_entity");
            return;
        }
        grid.setEntityNumber(srcBizObject);
        grid.bindData(null);
        // Recording the entity lets loadFilterGridFromModel skip rebinding while the selection
        // stays on the same entity.
        view.getPageCache().put("pds_ds_last_grid_entity", srcBizObject);
    }

    /**
     * 给定主对象编码 + 条件 JSON, 重绑 filtergridap.
     */
    static void bindFilterGridAndApplyJson(
        IFormView view, String srcBizNumber, String conditionJson) {
        // Unlike refreshFilterGridEntity, this method neither reads nor writes the
        // "pds_ds_last_grid_entity" cache key.
        FilterGrid grid = view.getControl("filtergridap");
        if (grid == null) {
            return;
        }
        grid.SetValue(new FilterCondition());
        if (StringUtils.isBlank(srcBizNumber)) {
            grid.setEntityNumber(null);
            grid.bindData(null);
            return;
        }
        grid.setEntityNumber(srcBizNumber);
        grid.bindData(null);
        FilterCondition cond = parseFilterCondition(conditionJson);
        grid.SetValue(cond != null ? cond : new FilterCondition());
        view.updateView("filtergridap");
    }

    /**
     * 读取当次过滤条件 FilterGrid 的 JSON 并返回.
     */
    static String readFilterGridConditionJson(IFormView view) {
        FilterGrid grid = view.getControl("filtergridap");
        if (grid == null) {
            return null;
        }
        FilterCondition cond = grid.getFilterGridState().getFilterCondition();
        // An empty grid yields null, so an empty condition is stored as null rather than as the
        // JSON of an empty object.
        if (isFilterConditionEmpty(cond)) {
            return null;
        }
        return SerializationUtils.toJsonString(cond);
    }

    /**
     * 为下拉控件设置选项; items 为 null 时设置空列表.
     */
    static void setControlComboItems(IFormView view, String controlKey, List<ComboItem> items) {
        if (view == null) {
            return;
        }
        // A missing control, or one that is not a ComboEdit, is ignored without error.
        Object c = view.getControl(controlKey);
        if (c instanceof ComboEdit) {
            ((ComboEdit) c).setComboItems(items == null ? new ArrayList<ComboItem>(0) : items);
        }
    }
}
