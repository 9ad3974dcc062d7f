/*
 * Finds, fills and clears rows of the "entryentity" entry on a form's data model, and records
 * which parts of a row an edit changed. To save a dto, locateEntryRowForDto picks a row: first by
 * edit id, then by edit key, then by the (targetkey, srcbizobject) pair, and otherwise it creates
 * a new row or refuses. writeDtoToRow and writeSubSnapshotToRow then fill the chosen row.
 * markJsonDiffs compares the dto with the row's old values and flags changed categories in the
 * page cache, so the old values must be read before they are overwritten. Tree nodes are mapped
 * back to rows through findEntryRowByNodeId, which accepts either a real entry id or a "_tmp_N"
 * row index.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源从表 entryentity 的增删查操作聚合工具类。
 *
 * <p>集中管理 entryentity 行级别的读写辅助方法：
 * <ul>
 *   <li>主键解析：parseLongOrZero / findEntryRowByTargetKey / findEntryRowByEntryId / findEntryRowByNodeId (含 _tmp_ 临时节点)</li>
 *   <li>JSON 比对：jsonEquals / filterJsonEquals / snapshotJsonChanged</li>
 *   <li>快照写入：writeSubSnapshotToRow / writeDtoToRow</li>
 *   <li>行定位：locateEntryRowForDto / createEntryRowForNewDto</li>
 *   <li>行清理：clearRowOnKeyChange / deleteAllSubEntryRows</li>
 *   <li>行查询：getCurrentEntryRow / findEntryRowByTargetKeyAndSrcBiz / collectExistingTargetNames</li>
 *   <li>类型解析：resolveCurrentGroupTargetType</li>
 * </ul>
 *
 * <p>本类不持有状态，纯工具方法集合，私有构造保证只通过静态方法调用。
 */
final class PdsDataSourceEntryHelper {

    private PdsDataSourceEntryHelper() {
    }

    /** 三个子从录的标识，全部删除时使用 */
    private static final String[] SUB_ENTRY_KEYS = {"entry_match", "entry_field", "entry_attach"};

    /** 解析 entryEntityId，非法返回 0（不会匹配任何行） */
    static long parseLongOrZero(String s) {
        // Long.parseLong also throws NumberFormatException for null, "", "_tmp_3" and values
        // beyond the long range such as "99999999999999999999", so all of these become 0.
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * JSON 严格比较：两者均为空白视为未变化；一方为空白视为变化；否则逐字符比较（key 顺序敏感）。
     */
    static boolean snapshotJsonChanged(String oldJson, String newJson) {
        // Whitespace-only text counts as blank, so "  " against null is unchanged, while "{}"
        // against "{ }" is changed because non-blank values are compared exactly.
        boolean oldBlank = StringUtils.isBlank(oldJson);
        boolean newBlank = StringUtils.isBlank(newJson);
        if (oldBlank && newBlank) {
            return false;
        }
        if (oldBlank || newBlank) {
            return true;
        }
        return !oldJson.equals(newJson);
    }

    /** 按 targetkey 反查 entry 行索引；找不到返回 -1。 */
    static int findEntryRowByTargetKey(IDataModel model, String targetKey) {
        // Without this early return, a blank search key could match rows whose targetkey is empty.
        if (StringUtils.isBlank(targetKey)) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null) {
            return -1;
        }
        // The first match wins, so when several rows share a targetkey (attachments allow this)
        // the lowest index is returned.
        for (int i = 0; i < rows.size(); i++) {
            if (targetKey.equals(rows.get(i).getString("targetkey"))) {
                return i;
            }
        }
        return -1;
    }

    /** 按 entryEntityId 反查行索引；id 非正或找不到返回 -1。 */
    static int findEntryRowByEntryId(IDataModel model, long entryId) {
        // This guard also means the 0 that parseLongOrZero returns for bad input never matches a
        // row.
        if (entryId <= 0L) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (entryId == rows.get(i).getLong("id")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 按 TreeNode id 反查 entry 行索引，支持 _tmp_N 临时节点。
     *
     * <p>命中策略：
     * <ol>
     *   <li>id 非空、非 _tmp_ 前缀：作为 entryEntityId 在 entry 内反查；</li>
     *   <li>id 形如 _tmp_N：解析 N 为 entry 行索引，仅当索引在范围内才命中；</li>
     *   <li>其他情况：返回 -1。</li>
     * </ol>
     */
    static int findEntryRowByNodeId(IDataModel model, String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return -1;
        }
        // The prefix is checked first because "_tmp_N" ids are row positions, not entry ids; after
        // this check, any other non-numeric id becomes 0 and gets -1.
        if (nodeId.startsWith("_tmp_")) {
            return parseTmpNodeRowIndex(model, nodeId);
        }
        return findEntryRowByEntryId(model, parseLongOrZero(nodeId));
    }

    /** 解析 _tmp_N 节点 ID 为 entry 行索引；非法或越界返回 -1。 */
    private static int parseTmpNodeRowIndex(IDataModel model, String nodeId) {
        int idx;
        try {
            // Example with 3 rows: "_tmp_2" gives 2, "_tmp_5" gives -1, "_tmp_-1" parses but fails
            // idx >= 0, and "_tmp_" leaves "" and fails to parse.
            idx = Integer.parseInt(nodeId.substring("_tmp_".length()));
        } catch (NumberFormatException ex) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        return (rows != null && idx >= 0 && idx < rows.size()) ? idx : -1;
    }

    /**
     * 按 (targetkey + srcbizobject) 双键反查行索引；找不到返回 -1。
     */
    static int findEntryRowByTargetKeyAndSrcBiz(IDataModel model, String targetKey, Object srcBizPk) {
        if (StringUtils.isBlank(targetKey)) {
            return -1;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            if (r == null) {
                continue;
            }
            if (!targetKey.equals(r.getString("targetkey"))) {
                continue;
            }
            DynamicObject rs = r.getDynamicObject("srcbizobject");
            // After the targetkey matches, the row's srcbizobject reference is checked against
            // srcBizPk through equalsPkNullSafe, and the first row that passes both tests is
            // returned.
            if (PdsDataSourceEditHelper.equalsPkNullSafe(rs, srcBizPk)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 收集 entry 中已存在的非空 targetname。
     * initValues 携带 editEntryId 时排除该行。
     */
    static List<String> collectExistingTargetNames(IDataModel model, Map<String, Object> initValues) {
        List<String> names = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null || rows.isEmpty()) {
            return names;
        }
        // editEntryId may come in as a number or a string; String.valueOf handles both, and an
        // unparsable value stays 0, so no row is excluded.
        long excludeEid = 0L;
        if (initValues != null) {
            Object eidObj = initValues.get("editEntryId");
            if (eidObj != null) {
                excludeEid = parseLongOrZero(String.valueOf(eidObj));
            }
        }
        for (DynamicObject r : rows) {
            // 编辑模式：排除自身行
            if (excludeEid > 0L && excludeEid == r.getLong("id")) {
                continue;
            }
            String tn = r.getString("targetname");
            if (StringUtils.isNotBlank(tn)) {
                names.add(tn);
            }
        }
        return names;
    }

    /**
     * 从"当前组节点"反推数据项类型。
     * 优先级：initValues.targettype > 当前树节点（三大虚拟组） > 当前选中 entry 行的 targettype。
     * 都不命中返回空字符串。
     */
    static String resolveCurrentGroupTargetType(IDataModel model, IPageCache pageCache, Map<String, Object> initValues) {
        if (initValues != null) {
            Object tt = initValues.get("targettype");
            if (tt != null && StringUtils.isNotBlank(String.valueOf(tt))) {
                return String.valueOf(tt);
            }
        }
        // The page cache holds the id of the tree node the user last selected; it can be a group
        // id or a leaf id.
        String nodeId = pageCache.get("pds_ds_tree_cur_node");
        if (StringUtils.isBlank(nodeId)) {
            return "";
        }
        // The group ids map to type codes: group_field gives "3", group_entry gives "1", and
        // group_attach gives "2".
        if ("group_field".equals(nodeId)) {
            return "3";
        }
        if ("group_entry".equals(nodeId)) {
            return "1";
        }
        if ("group_attach".equals(nodeId)) {
            return "2";
        }
        // 当前选中可能是某条数据项；从 entry 反查 targettype
        int row = findEntryRowByNodeId(model, nodeId);
        if (row >= 0) {
            DynamicObject r = model.getEntryRowEntity("entryentity", row);
            if (r != null) {
                String tt = r.getString("targettype");
                if (StringUtils.isNotBlank(tt)) {
                    return tt;
                }
            }
        }
        return "";
    }

    /**
     * 把 dto 写入指定 entry 行（不含子从录）。
     *
     * <p>dto 未携带 sourceenable 时写入 Boolean.TRUE。
     */
    static void writeDtoToRow(IDataModel model, int row, Map<String, Object> dto, String newTargetKey) {
        // Every field is written on each call, so a key missing from the dto overwrites the row
        // with whatever toStr returns or with null; the snapshot JSON fields are left for
        // writeSubSnapshotToRow.
        model.setValue("targetkey", newTargetKey, row);
        model.setValue("targettype", PdsDataSourceEditHelper.toStr(dto.get("targettype")), row);
        model.setValue("targetname", PdsDataSourceEditHelper.toStr(dto.get("targetName")), row);
        model.setValue("valuetype", PdsDataSourceEditHelper.toStr(dto.get("valuetype")), row);
        model.setValue("srcbizobject", dto.get("srcbizobject"), row);
        model.setValue("extplugin", dto.get("extplugin"), row);
        model.setValue("sourcekey", PdsDataSourceEditHelper.toStr(dto.get("sourcekey")), row);
        model.setValue("mainkey", PdsDataSourceEditHelper.toStr(dto.get("mainkey")), row);
        model.setValue("orderby", dto.get("orderby"), row);
        Object seVal = dto.get("sourceenable");
        // Only a missing or null value becomes TRUE; an explicit Boolean.FALSE is kept.
        model.setValue("sourceenable", seVal == null ? Boolean.TRUE : seVal, row);
    }

    /**
     * 决定 dto 落在哪一行：
     * <ol>
     *   <li>dto 含 editEntryId：先按 entryEntityId 精确反查；</li>
     *   <li>dto 含 editTargetKey：再按该 targetKey 反查；</li>
     *   <li>再按 (targetkey + srcbizobject) 双键反查，存在则复用该行；</li>
     *   <li>否则创建新行（非附件类型且 targetkey 已存在则提示并拦截）。</li>
     * </ol>
     *
     * @return 行索引；≥0 命中行；-1 表示已拦截
     */
    static int locateEntryRowForDto(IDataModel model, IFormView view, Map<String, Object> dto, String newTargetKey) {
        // The id is tried before the key so that a row whose targetkey is being renamed, for
        // example from A to B, is still found by its id 1001.
        Object editEidObj = dto.get("editEntryId");
        if (editEidObj != null) {
            int row = findEntryRowByEntryId(model, parseLongOrZero(String.valueOf(editEidObj)));
            if (row >= 0) {
                return row;
            }
        }
        String editTargetKey = PdsDataSourceEditHelper.toStr(dto.get("editTargetKey"));
        if (StringUtils.isNotBlank(editTargetKey)) {
            int row = findEntryRowByTargetKey(model, editTargetKey);
            if (row >= 0) {
                return row;
            }
        }
        // Saving the same key with the same source object again reuses that row instead of adding
        // a duplicate.
        int dupRow = findEntryRowByTargetKeyAndSrcBiz(model, newTargetKey, dto.get("srcbizobject"));
        if (dupRow >= 0) {
            return dupRow;
        }
        return createEntryRowForNewDto(model, view, dto, newTargetKey);
    }

    /**
     * 由 dto 创建一个新 entry 行：附件(targettype=2)不查重直接建行；
     * 其它类型若 targetkey 已存在则提示并返回 -1，否则 createNewEntryRow。
     */
    private static int createEntryRowForNewDto(IDataModel model, IFormView view, Map<String, Object> dto, String newTargetKey) {
        String targetType = PdsDataSourceEditHelper.toStr(dto.get("targettype"));
        // Because the pair lookup has already failed, this blocks a non-attachment with an
        // existing key but a different source. Example: key K exists with source S1, and a new
        // type "1" dto with K and S2 is refused, while type "2" gets a new row.
        if (!"2".equals(targetType) && findEntryRowByTargetKey(model, newTargetKey) >= 0) {
            view.showTipNotification(ResManager.loadKDString(
                    "该主单据数据标识已存在数据源配置，请改用修改。", "PdsDataSourceEntryHelper_0",
                    "scm-pds-formplugin", new Object[0]));
            return -1;
        }
        // Returns the index of the newly appended row, which callers then fill with writeDtoToRow.
        return model.createNewEntryRow("entryentity");
    }

    /** 取当前选中 entry 行的 DynamicObject；索引非法返回 null。 */
    static DynamicObject getCurrentEntryRow(IDataModel model) {
        int r = model.getEntryCurrentRowIndex("entryentity");
        // Checking both bounds covers -1, when no row is selected, and an index past the current
        // row count.
        if (r < 0 || r >= model.getEntryRowCount("entryentity")) {
            return null;
        }
        return model.getEntryRowEntity("entryentity", r);
    }

    /** 清空指定行的快照字段、bizentrykey、extparam，并删除子从录全部行。 */
    static void clearRowOnKeyChange(IFormView view, IDataModel model, int row) {
        // The snapshot fields are cleared together with the sub-entry rows, because their contents
        // depend on the old key.
        model.setValue("condition", null, row);
        model.setValue("match_json", null, row);
        model.setValue("field_json", null, row);
        model.setValue("attach_json", null, row);
        // This takes no row argument, so it clears whichever sub-entry rows the model holds at the
        // time of the call.
        deleteAllSubEntryRows(view, model);
        model.setValue("bizentrykey", null, row);
        model.setValue("extparam", null, row);
    }

    /** 删除三个子从录全部行，并同步刷新视图；空子从录不处理。 */
    static void deleteAllSubEntryRows(IFormView view, IDataModel model) {
        for (String ek : SUB_ENTRY_KEYS) {
            DynamicObjectCollection rows = model.getEntryEntity(ek);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            model.deleteEntryData(ek);
            // The view is refreshed per entry so the grid stops showing deleted rows; entries that
            // are already empty are skipped.
            view.updateView(ek);
        }
    }

    /** JSON 字段比较：null 与空串视为相等。 */
    static boolean jsonEquals(String a, String b) {
        // Unlike snapshotJsonChanged, only null is made equal to "": " " and "" still compare as
        // different.
        return StringUtils.defaultString(a).equals(StringUtils.defaultString(b));
    }

    /** 筛选条件 JSON 专用：isFilterConditionJsonEmpty 判定为空的值规整为 "" 后再比较。 */
    static boolean filterJsonEquals(String a, String b) {
        // Each side is normalized separately, so two differently written filters that
        // isFilterConditionJsonEmpty both rejects compare equal.
        String na = PdsDataSourceEditHelper.isFilterConditionJsonEmpty(a) ? "" : a;
        String nb = PdsDataSourceEditHelper.isFilterConditionJsonEmpty(b) ? "" : b;
        return StringUtils.defaultString(na).equals(StringUtils.defaultString(nb));
    }

    /**
     * 把 dto 的快照字段（condition/match_json/field_json/attach_json）写回指定 entry 行。
     *
     * <p>仅在 dto 显式包含某个键时才写入对应值；缺失的键保持行上原值不变。
     * 调用方如需"清空"语义需在 dto 中显式放置 null。
     */
    static void writeSubSnapshotToRow(IDataModel model, int row, Map<String, Object> dto) {
        if (dto == null) {
            return;
        }
        // containsKey rather than a null check lets a dto clear a field by holding the key with a
        // null value.
        if (dto.containsKey("condition")) {
            model.setValue("condition", dto.get("condition"), row);
        }
        if (dto.containsKey("match_json")) {
            model.setValue("match_json", dto.get("match_json"), row);
        }
        if (dto.containsKey("field_json")) {
            model.setValue("field_json", dto.get("field_json"), row);
        }
        if (dto.containsKey("attach_json")) {
            model.setValue("attach_json", dto.get("attach_json"), row);
        }
    }

    /**
     * 标记 dto 与旧行之间的"快照字段级"差异。
     *
     * <p>仅当 dto 显式包含某字段键时才比较，与 {@link #writeSubSnapshotToRow} 的"缺键不写"语义对齐。
     *
     * @param keyChanged 为 true 时标记 entry 级修改
     */
    static void markJsonDiffs(IPageCache cache, DynamicObject oldRow, Map<String, Object> dto,
                                                 String dtoTargetName, boolean keyChanged) {
        // Each category is flagged separately: a key change gives "entry", condition gives
        // "filter", match_json gives "match", field_json gives "field", and attach_json gives
        // "attach". A null oldRow compares against null, so any non-empty new value is flagged.
        if (keyChanged) {
            PdsDataSourceEditHelper.markTargetModified(cache, dtoTargetName, "entry");
        }
        if (dto.containsKey("condition")) {
            String oldV = oldRow == null ? null : oldRow.getString("condition");
            String newV = PdsDataSourceEditHelper.toStr(dto.get("condition"));
            // Only the filter condition uses the looser filterJsonEquals; the other three use
            // jsonEquals.
            if (!filterJsonEquals(oldV, newV)) {
                PdsDataSourceEditHelper.markTargetModified(cache, dtoTargetName, "filter");
            }
        }
        if (dto.containsKey("match_json")) {
            String oldV = oldRow == null ? null : oldRow.getString("match_json");
            String newV = PdsDataSourceEditHelper.toStr(dto.get("match_json"));
            if (!jsonEquals(oldV, newV)) {
                PdsDataSourceEditHelper.markTargetModified(cache, dtoTargetName, "match");
            }
        }
        if (dto.containsKey("field_json")) {
            String oldV = oldRow == null ? null : oldRow.getString("field_json");
            String newV = PdsDataSourceEditHelper.toStr(dto.get("field_json"));
            if (!jsonEquals(oldV, newV)) {
                PdsDataSourceEditHelper.markTargetModified(cache, dtoTargetName, "field");
            }
        }
        if (dto.containsKey("attach_json")) {
            String oldV = oldRow == null ? null : oldRow.getString("attach_json");
            String newV = PdsDataSourceEditHelper.toStr(dto.get("attach_json"));
            if (!jsonEquals(oldV, newV)) {
                PdsDataSourceEditHelper.markTargetModified(cache, dtoTargetName, "attach");
            }
        }
    }
}
