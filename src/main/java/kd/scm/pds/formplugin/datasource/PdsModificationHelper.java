/*
 * Tracks, in page cache strings, whether the user has really changed a data-source record during
 * the page session. The mark methods set "pds_ds_has_real_modification" to "1" and record
 * target-and-tab pairs, each as its own key and as an item in the comma-separated index
 * "pds_ds_mod_keys"; buildModifiedSummary turns that index into a readable list of places.
 * recomputeRealModificationByDiff compares the model with the saved record, first the two head
 * basedata keys and then each main entry row's JSON columns, and clears the flag and every marker
 * only when nothing differs. Setting the flag to false also wipes the markers. The
 * clear*BizChanged methods reset per-property business-change state on the head, the main rows and
 * three sub entries.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 暂存修改标记 + 差异比较。
 *
 * <p>(a) pds_ds_has_real_modification（值 "1"/"0"）为 "1" 时, 代表用户确实做过修改;
 * (b) 每个 (targetname, tabKey) 的修改明细以 cache key 索引, 用于拼接修改位置摘要。</p>
 */
final class PdsModificationHelper {
    /**
     * Used only by clearSubEntryBizChanged.
     */
    private static final String[] SUB_ENTRY_KEYS = {
        "entry_match",
        "entry_field",
        "entry_attach"};

    /**
     * JSON columns compared on each saved main entry row; "condition" is normalized before
     * comparison, the others are compared as read.
     */
    private static final String[] DIFF_JSON_FIELDS = {
        "condition",
        "match_json",
        "field_json",
        "attach_json"};

    private PdsModificationHelper() {
    }

    /**
     * 当前会话中是否有任何真实的"暂存修改"。
     */
    public static boolean hasRealModification(IPageCache cache) {
        if (cache == null) {
            return false;
        }
        // An absent value or "0" both mean no modification; only the exact string "1" counts.
        return "1".equals(cache.get("pds_ds_has_real_modification"));
    }

    /**
     * 切 flag。置 0 时清掉所有 modified_tab 标记, 防止脏数据残留。
     */
    public static void setHasRealModification(IPageCache cache, boolean modified) {
        if (cache == null) {
            return;
        }
        cache.put("pds_ds_has_real_modification", modified ? "1" : "0");
        // Only clearing wipes the markers; setting the flag to true leaves recorded tabs as they
        // are.
        if (!modified) {
            clearAllModifiedTabs(cache);
        }
    }

    /**
     * 按当前选中分录行的 targetname 标记修改。
     */
    public static void markCurrentModified(IDataModel model, IPageCache cache, String tabKey) {
        DynamicObject row = PdsDataSourceEntryHelper.getCurrentEntryRow(model);
        // With no current row or a blank targetname the change is recorded under the global token.
        String targetName = row == null ? null : row.getString("targetname");
        markModifiedTab(cache, targetName, tabKey);
        setHasRealModification(cache, true);
    }

    /**
     * 标记全局类修改（头字段等不区分源库），不绑定行。
     */
    public static void markGlobalModified(IPageCache cache, String tabKey) {
        markModifiedTab(cache, null, tabKey);
        setHasRealModification(cache, true);
    }

    /**
     * 按 targetName 标记修改。
     */
    public static void markTargetModified(IPageCache cache, String targetName, String tabKey) {
        markModifiedTab(cache, targetName, tabKey);
        setHasRealModification(cache, true);
    }

    /**
     * 记录某源库某面板的修改（targetName 为空代表全局级）。
     *
     * <p>写 pds_ds_mod:&lt;target&gt;:&lt;tab&gt; 标记, 并把 &lt;target&gt;:&lt;tab&gt; 追加到
     * pds_ds_mod_keys 索引（逗号分隔）。</p>
     */
    static void markModifiedTab(IPageCache cache, String targetName, String tabKey) {
        if (cache == null || StringUtils.isBlank(tabKey)) {
            return;
        }
        // Blank target names share the token "__global__", so all global changes to one tab use a
        // single key.
        String safeTarget = StringUtils.isBlank(targetName) ? "__global__"
            : targetName;
        // For example, target "T1" and tab "match" give the marker key "pds_ds_mod:T1:match" and
        // the index item "T1:match".
        String key = "pds_ds_mod:" + safeTarget + ":" + tabKey;
        // An already marked pair returns early, so the index holds each pair once, in the order it
        // was first marked.
        if ("1".equals(cache.get(key))) {
            return;
        }
        cache.put(key, "1");
        String idx = cache.get("pds_ds_mod_keys");
        String item = safeTarget + ":" + tabKey;
        if (idx == null || idx.isEmpty()) {
            cache.put("pds_ds_mod_keys", item);
        } else if (!("," + idx + ",").contains("," + item + ",")) {
            cache.put("pds_ds_mod_keys", idx + "," + item);
        }
    }

    /**
     * 清空所有修改标记。
     */
    static void clearAllModifiedTabs(IPageCache cache) {
        if (cache == null) {
            return;
        }
        String idx = cache.get("pds_ds_mod_keys");
        if (idx != null && !idx.isEmpty()) {
            // Each index item is turned back into its marker key, so only markers listed in the
            // index are removed; the index itself is removed afterwards.
            for (String item : idx.split(",")) {
                if (item.isEmpty()) {
                    continue;
                }
                cache.remove("pds_ds_mod:" + item);
            }
        }
        cache.remove("pds_ds_mod_keys");
    }

    /**
     * 构建修改位置摘要文案。
     */
    static String buildModifiedSummary(IPageCache cache) {
        if (cache == null) {
            return "";
        }
        String idx = cache.get("pds_ds_mod_keys");
        if (idx == null || idx.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : idx.split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            int sep = item.indexOf(':');
            // The item is split at its first colon; an item with no colon or one starting with a
            // colon is skipped.
            if (sep <= 0) {
                continue;
            }
            String t = item.substring(0, sep);
            String k = item.substring(sep + 1);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Global items show only the area label, e.g. the index "__global__:header,T1:field"
            // becomes the header label, a comma, then "T1:" followed by the field-mapping label.
            if (!"__global__".equals(t)) {
                sb.append(t).append(':');
            }
            sb.append(modAreaLabel(k));
        }
        return sb.toString();
    }

    /**
     * tabKey 到中文标签的映射, 用于修改位置摘要。
     */
    static String modAreaLabel(String tabKey) {
        // Labels are loaded as localized strings; an unknown tab key is shown as the key itself.
        switch (tabKey) {
            case "header":
                return ResManager.loadKDString("头字段", "PdsModificationHelper_0", "scm-pds-formplugin", new Object[0]);
            case "match":
                return ResManager.loadKDString("主单据匹配", "PdsModificationHelper_1", "scm-pds-formplugin", new Object[0]);
            case "field":
                return ResManager.loadKDString("字段映射", "PdsModificationHelper_2", "scm-pds-formplugin", new Object[0]);
            case "attach":
                return ResManager.loadKDString("附件取值", "PdsModificationHelper_3", "scm-pds-formplugin", new Object[0]);
            case "filter":
                return ResManager.loadKDString("过滤条件", "PdsModificationHelper_4", "scm-pds-formplugin", new Object[0]);
            case "entry":
                return ResManager.loadKDString("分录增删", "PdsModificationHelper_5", "scm-pds-formplugin", new Object[0]);
            default:
                return tabKey;
        }
    }

    /**
     * 与数据库快照比较, 重新计算是否存在真实修改。
     *
     * <p>头部基础资料字段及各分录行的 JSON 字段均与库中一致时, 清除修改标记;
     * 发现任何差异、新增行或无法比较时保留标记。</p>
     */
    static void recomputeRealModificationByDiff(IDataModel model, IPageCache cache) {
        // Without the flag there is nothing to clear, so no comparison is made.
        if (!"1".equals(cache.get("pds_ds_has_real_modification"))) {
            return;
        }
        DynamicObject dyo = model.getDataEntity(true);
        if (dyo == null) {
            return;
        }
        Object pk = dyo.getPkValue();
        // A null key, or one that prints as "0" such as a Long 0, marks a record that was never
        // saved.
        boolean unsaved = pk == null || "0".equals(String.valueOf(pk));
        // The saved record, loaded once for the head fields and the rows; a record never saved has
        // none.
        DynamicObject dbSnapshot = unsaved ? null : BusinessDataServiceHelper.loadSingle(pk, "pds_datasource");
        // Any change in either head basedata field keeps the flag and skips the row comparison.
        if (isBasedataFieldDiff(dyo, dbSnapshot, "mainobject")) {
            return;
        }
        if (isBasedataFieldDiff(dyo, dbSnapshot, "bizobject")) {
            return;
        }
        DynamicObjectCollection curRows = model.getEntryEntity("entryentity");
        // With no main entry rows on a record never saved, only the two head fields decide. A saved
        // record is compared with its saved rows, also when every row was deleted.
        if (curRows != null && (!curRows.isEmpty() || !unsaved)) {
            // A never-saved record with main entry rows always counts as modified, since it has no
            // saved rows to match.
            if (unsaved) {
                return;
            }
            // Saved rows are indexed by their id so each current row can find its saved
            // counterpart.
            Map<Long, DynamicObject> dbRowMap = new HashMap<>();
            if (dbSnapshot != null) {
                DynamicObjectCollection dbRows = dbSnapshot.getDynamicObjectCollection("entryentity");
                if (dbRows != null) {
                    for (DynamicObject dbRow : dbRows) {
                        if (dbRow != null) {
                            dbRowMap.put(Long.valueOf(dbRow.getLong("id")), dbRow);
                        }
                    }
                }
            }
            // Counts current rows found among saved ones; after the loop, e.g. 3 saved rows with 2
            // matched means a row was deleted and the flag stays.
            int matched = 0;
            for (int i = 0; i < curRows.size(); i++) {
                DynamicObject row = curRows.get(i);
                if (row == null) {
                    continue;
                }
                long entryId = row.getLong("id");
                DynamicObject dbRow = dbRowMap.get(Long.valueOf(entryId));
                if (entryId <= 0L || dbRow == null) {
                    // 新增行或库中不存在的行视为有修改
                    return;
                }
                matched++;
                for (String f : DIFF_JSON_FIELDS) {
                    String curVal = row.getString(f);
                    String dbVal = dbRow.getString(f);
                    boolean diff;
                    if ("condition".equals(f)) {
                        // Empty-equivalent conditions become null on both sides, so a blank column
                        // and the JSON of an empty condition compare as equal; unreadable text is
                        // left as it is.
                        String normCur = PdsJsonPersistHelper.isFilterConditionJsonEmpty(curVal) ? null : curVal;
                        String normDb = PdsJsonPersistHelper.isFilterConditionJsonEmpty(dbVal) ? null : dbVal;
                        diff = PdsDataSourceEntryHelper.snapshotJsonChanged(normCur, normDb);
                    } else {
                        diff = PdsDataSourceEntryHelper.snapshotJsonChanged(curVal, dbVal);
                    }
                    if (diff) {
                        return;
                    }
                }
            }
            // Saved rows that no current row matches were deleted.
            if (matched < dbRowMap.size()) {
                return;
            }
        }
        // This point is reached only when both head fields match and the current rows are the
        // saved rows, unchanged.
        cache.put("pds_ds_has_real_modification", "0");
        clearAllModifiedTabs(cache);
    }

    /**
     * 比较基础资料字段当前对象的主键与库中已保存对象的主键是否不同。
     */
    static boolean isBasedataFieldDiff(DynamicObject dyo, DynamicObject saved, String fieldKey) {
        // An entity type without this field never counts as a difference.
        if (dyo.getDynamicObjectType().getProperty(fieldKey) == null) {
            return false;
        }
        Object curPk = null;
        Object curVal = dyo.get(fieldKey);
        // A value that is not a DynamicObject gives a null key, so a cleared field matches a saved
        // record where the field is also empty.
        if (curVal instanceof DynamicObject) {
            curPk = ((DynamicObject) curVal).getPkValue();
        }
        Object dbPk = null;
        // The current key comes from the referenced object, and the other from the saved record;
        // a record never saved has none. Two nulls count as equal.
        Object dbVal = saved == null ? null : saved.get(fieldKey);
        if (dbVal instanceof DynamicObject) {
            dbPk = ((DynamicObject) dbVal).getPkValue();
        }
        return !pkEquals(curPk, dbPk);
    }

    static boolean pkEquals(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Keys are compared as strings, so a Long 100 and a String "100" count as equal.
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * 清除表头及主分录所有行的 bizChanged 标记。
     */
    static void clearHeadFieldsBizChanged(IDataModel model) {
        DynamicObject dyo = model.getDataEntity(true);
        // The head is cleared even when the main entry has no rows.
        clearAllBizChanged(dyo);
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (DynamicObject rowObj : rows) {
            clearAllBizChanged(rowObj);
        }
    }

    /**
     * 清除三个子分录所有行的 bizChanged 标记。
     */
    static void clearSubEntryBizChanged(IDataModel model) {
        for (String subEntry : SUB_ENTRY_KEYS) {
            DynamicObjectCollection rows = model.getEntryEntity(subEntry);
            if (rows == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                clearAllBizChanged(row);
            }
        }
    }

    /**
     * 遍历实体的所有属性, 逐 ordinal setBizChanged(false)。
     */
    static void clearAllBizChanged(DynamicObject dyo) {
        // A null entity, or one without entity state, is skipped.
        if (dyo == null || dyo.getDataEntityState() == null) {
            return;
        }
        for (IDataEntityProperty prop
                : dyo.getDynamicObjectType().getProperties()) {
            // Every property of the type is reset by its ordinal, whether or not it was marked as
            // changed.
            dyo.getDataEntityState().setBizChanged(prop.getOrdinal(), false);
        }
    }
}
