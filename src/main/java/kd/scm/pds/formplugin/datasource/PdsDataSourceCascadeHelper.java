/*
 * Static helpers keep the pds_datasource edit form's cascading dropdowns in step with the current
 * entry row. A source bill change rebuilds the field, entry and attachment-panel lists; the main
 * bill drives valuefield; targettype and targetkey drive targetfield. Choosing a field on one side
 * proposes its peer by left prefix. The page cache carries state between events:
 * pds_ds_last_cascade_srcbiz and pds_ds_last_targetfield_scope hold the last inputs so unchanged
 * rebuilds are skipped. pds_ds_valuefield_keys holds valuefield candidates written by
 * fillMainBillCombos and read by onQueryFieldLinkValue. Form metadata load failures are swallowed
 * and give empty lists.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.FormMetadata;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsTargetScanUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * pds_datasource 编辑态级联下拉填充 helper
 *
 * <p>负责：
 * <ul>
 *   <li>基础字段/单据体/附件面板(Panel)/附件字段 等级联下拉 items 的重建</li>
 *   <li>源单据改变时的下游级联清空</li>
 *   <li>目标值类型改变时扫描主单据单据体字段</li>
 *   <li>匹配条件行的字段类型/匹配度联动，以及按左前缀推荐对端字段</li>
 *   <li>queryfield 选中后从缓存读候选刷 valuefield</li>
 * </ul>
 *
 * <p>所有方法均为包级工具方法，无状态。
 */
final class PdsDataSourceCascadeHelper {

    private PdsDataSourceCascadeHelper() {
        // 工具类
    }

    // ===== 源单据级联下拉填充 =====

    /**
     * 源单据变化时重建所有依赖源单据的级联下拉。
     *
     * @param view         表单视图，必须非空
     * @param srcBizObject 源业务对象 entity key；为空时所有结果清空
     */
    static void fillSrcBizObjectCombos(IFormView view, String srcBizObject) {
        // A blank source empties all five source-driven dropdowns with one shared empty list and
        // loads no metadata.
        if (StringUtils.isBlank(srcBizObject)) {
            List<ComboItem> empty = new ArrayList<>(0);
            setComboItems(view, "queryfield", empty);
            setComboItems(view, "sourcefield", empty);
            setComboItems(view, "bizentrykey", empty);
            setComboItems(view, "srcentrykey", empty);
            setComboItems(view, "srcpanelkey", empty);
            return;
        }
        // form stays null when loading throws. loadFilteredPropMap and buildSrcPanelComboItems
        // then both return empty lists, so the field and panel dropdowns end up empty while the
        // entry dropdowns still come from the entity type.
        FormMetadata form = null;
        try {
            form = PdsMetadataUtil.getFormMetaData(srcBizObject);
        } catch (RuntimeException ignore) {
            // 表单元数据加载失败时按无元数据处理
        }
        List<ComboItem> fieldItems = buildFieldComboItems(view, loadFilteredPropMap(form, srcBizObject));
        setComboItems(view, "queryfield", fieldItems);
        // queryfield and sourcefield receive the same list instance.
        setComboItems(view, "sourcefield", fieldItems);
        // bizentrykey / srcentrykey 走专用单据体扫描
        MainEntityType srcType = PdsDataSourceEditHelper.safeGetDataEntityType(srcBizObject);
        List<ComboItem> entryOpts = PdsDataSourceEditHelper.scanEntryComboItems(srcType);
        setComboItems(view, "bizentrykey", entryOpts);
        setComboItems(view, "srcentrykey", entryOpts);
        // srcpanelkey：扫描表单附件面板
        setComboItems(view, "srcpanelkey", buildSrcPanelComboItems(form));
    }

    /** 加载并过滤基础字段集：移除 _id 后缀 + 系统字段黑名单 */
    private static Map<String, String> loadFilteredPropMap(FormMetadata form, String entityKey) {
        // A null form and a null or empty prop map all give a fresh empty LinkedHashMap, so
        // callers can read keySet without a null check.
        if (form == null) {
            return new LinkedHashMap<String, String>();
        }
        Map<String, String> propMap = PdsMetadataUtil.getAllProMap(form, entityKey, true, true);
        if (propMap == null || propMap.isEmpty()) {
            return new LinkedHashMap<String, String>();
        }
        // The map from getAllProMap is filtered in place and keeps its order. Keys such as
        // creator_id are dropped first, then any key listed in SYSTEM_FIELD_BLACKLIST.
        propMap.entrySet().removeIf(e -> e.getKey().endsWith("_id"));
        propMap.entrySet().removeIf(e -> PdsDataSourceConstant.SYSTEM_FIELD_BLACKLIST.contains(e.getKey()));
        return propMap;
    }

    /**
     * 把过滤后的字段 Map 转成下拉实体项；pds_datasource 情形下额外插入"单据(ID)"项。
     */
    private static List<ComboItem> buildFieldComboItems(IFormView view, Map<String, String> filteredPropMap) {
        // An empty map yields no items at all, so the id item is not added either.
        if (filteredPropMap == null || filteredPropMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ComboItem> items = PdsMetadataUtil.buildPropComboItems(filteredPropMap);
        // The id item goes last, and only when the view's entity is pds_datasource; its value is
        // the literal string id.
        if ("pds_datasource".equals(view.getEntityId())) {
            ComboItem idItem = new ComboItem();
            idItem.setCaption(new LocaleString(ResManager.loadKDString(
                "单据(ID)",
                "PdsDataSourceCascadeHelper_0", "scm-pds-formplugin", new Object[0])));
            idItem.setValue("id");
            items.add(idItem);
        }
        return items;
    }

    /** 把扫描到的附件面板列表转成下拉项 */
    private static List<ComboItem> buildSrcPanelComboItems(FormMetadata form) {
        if (form == null) {
            return new ArrayList<>(0);
        }
        List<PdsTargetScanUtils.PdsTarget> panels = PdsTargetScanUtils.scanAttachPanelsFromForm(form);
        List<ComboItem> items = new ArrayList<>(panels.size());
        for (PdsTargetScanUtils.PdsTarget t : panels) {
            // A panel named Files with key panelap gives the caption Files(panelap) and the value
            // panelap.
            items.add(PdsDataSourceEditHelper.toComboItem(t.getName() + "(" + t.getKey() + ")", t.getKey()));
        }
        return items;
    }

    /**
     * 清空指定下游级联下拉并刷新 filtergrid 实体、清除 pageCache 基线。
     */
    static void clearDownstreamCascade(IFormView view, IPageCache pageCache, String[] downstreamCombos) {
        List<ComboItem> empty = new ArrayList<>(0);
        // downstreamCombos must be non-null; each listed control gets an empty item list.
        for (String k : downstreamCombos) {
            setComboItems(view, k, empty);
        }
        PdsDataSourceEditHelper.refreshFilterGridEntity(view, null);
        // 清除基线，下次按源单据重新级联
        pageCache.remove("pds_ds_last_cascade_srcbiz");
    }

    // ===== 目标值类型级联 =====

    /**
     * targettype 切换时按单据体重建 targetfield 候选。
     * targettype 为 1 时扫描 targetkey 单据体字段；否则清空。
     */
    static void onTargetBizObjectChanged(IFormView view, IDataModel model, IPageCache pageCache, String mainBill) {
        DynamicObject row = getCurrentEntryRow(model);
        String targetKey = row == null ? null : row.getString("targetkey");
        String targetType = row == null ? null : row.getString("targettype");
        // Scanning needs all three: a mainBill, a targettype equal to the string 1, and a
        // targetkey. Otherwise targetfield is emptied and the scope baseline is dropped, so the
        // next valid selection always rescans.
        if (StringUtils.isBlank(mainBill) || !"1".equals(targetType)
            || StringUtils.isBlank(targetKey)) {
            setComboItems(view, "targetfield", new ArrayList<>(0));
            // pageCache may be null in this method; the scope is then neither read nor stored, and
            // every valid call rescans.
            if (pageCache != null) {
                pageCache.remove("pds_ds_last_targetfield_scope");
            }
            return;
        }
        String scanBill = PdsTargetScanUtils.resolveScannableEntity(mainBill);
        // The scope joins B, the scannable bill and targetkey, as in B|X|E for bill X and entry E;
        // a null resolved bill gives B||E. An equal cached scope means targetfield already holds
        // these items.
        String scope = "B|" + StringUtils.defaultString(scanBill)
            + "|" + targetKey;
        if (pageCache != null && scope.equals(pageCache.get("pds_ds_last_targetfield_scope"))) {
            return;
        }
        List<ComboItem> entryFieldItems = PdsDataSourceEditHelper.scanFieldItemsOfEntry(scanBill, targetKey);
        // A null scan result becomes an empty list, so targetfield is still reset and the scope is
        // still cached.
        if (entryFieldItems == null) {
            entryFieldItems = new ArrayList<>(0);
        }
        setComboItems(view, "targetfield", entryFieldItems);
        if (pageCache != null) {
            pageCache.put("pds_ds_last_targetfield_scope", scope);
        }
    }

    // ===== 主单据级联 =====

    /** 主单据变化时重建 valuefield 下拉并缓存候选 keys */
    static void fillMainBillCombos(IFormView view, IPageCache pageCache, String mainBill) {
        String scanBill = PdsTargetScanUtils.resolveScannableEntity(mainBill);
        // A blank resolved bill empties valuefield and caches an empty key list.
        // readCachedValueFieldKeys then returns an empty list, so onQueryFieldLinkValue falls back
        // to collectAllPropKeys.
        if (StringUtils.isBlank(scanBill)) {
            setComboItems(view, "valuefield", new ArrayList<>(0));
            cacheValueFieldKeys(pageCache, new ArrayList<>(0));
            return;
        }
        FormMetadata form = null;
        try {
            form = PdsMetadataUtil.getFormMetaData(scanBill);
        } catch (RuntimeException ignore) {
            // ignore
        }
        Map<String, String> propMap = loadFilteredPropMap(form, scanBill);
        setComboItems(view, "valuefield", buildFieldComboItems(view, propMap));
        // Items and cached keys come from the same filtered map, so the cache matches the dropdown
        // except for the appended id item.
        cacheValueFieldKeys(pageCache, new ArrayList<>(propMap.keySet()));
    }

    // ===== 单据体级联 =====

    /** 源单据体变化时刷新 srcattfield */
    static void onSrcEntryKeyChanged(IFormView view, IDataModel model, String entryKey) {
        // Only the given entryKey is scanned, unlike reloadSrcAttFieldItemsMerged, which unions
        // the srcentrykey of every entry_attach row; the source type still comes from the current
        // row.
        MainEntityType srcType = getSrcTypeOfCurrentRow(model);
        if (srcType == null) {
            setComboItems(view, "srcattfield", new ArrayList<>(0));
            return;
        }
        setComboItems(view, "srcattfield", PdsDataSourceEditHelper.scanAttachmentFields(srcType, entryKey));
    }

    // ===== 匹配条件联动 =====

    /** 匹配条件 queryfield 或 valuefield 变化 → 刷新字段类型 */
    static void onMatchFieldChanged(IFormView view, IDataModel model, int matchRow, Object newValue,
            boolean isQuery, String mainBillNumber) {
        String entityName;
        String targetTypeField;
        if (isQuery) {
            DynamicObject targetRow = getCurrentEntryRow(model);
            entityName = targetRow == null ? null : targetRow.getString("srcbizobject.number");
            targetTypeField = "queryfieldtype";
        } else {
            entityName = mainBillNumber;
            targetTypeField = "valuefieldtype";
        }
        if (StringUtils.isBlank(entityName)) {
            return;
        }
        ExtFilterUtils.setPropertyType(view, entityName, newValue, targetTypeField, matchRow);
    }

    /** 匹配度实时刷新 */
    static void updateMatchDegree(IDataModel model, int row) {
        PdsDataSourceEditHelper.updateMatchDegree(model, row);
    }

    // ===== 取值规则 sourcefield 联动 =====

    /** 目标字段变化时，按左前缀从源单据字段中推荐 sourcefield */
    static void onTargetFieldLinkSource(IDataModel model, int row, String newValue) {
        // row must be an index inside entry_field; negative or too-large rows return early, as
        // does a missing current row.
        if (row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_field");
        if (rows == null || row >= rows.size()) {
            return;
        }
        DynamicObject targetRow = getCurrentEntryRow(model);
        if (targetRow == null) {
            return;
        }
        String srcBizObj = targetRow.getString("srcbizobject.number");
        String srcEntryKey = targetRow.getString("bizentrykey");
        // Candidates are the source bill's field keys scoped by bizentrykey; with no source bill,
        // null is passed through as the candidate list.
        List<String> candidates = StringUtils.isBlank(srcBizObj) ? null
            : PdsDataSourceEditHelper.listFieldKeys(srcBizObj, srcEntryKey);
        applyPeerFieldByLeftPrefix(model, row, "sourcefield", newValue, candidates);
    }

    // ===== 匹配条件 valuefield 联动 =====

    /**
     * queryfield 选中后反向自动推算 valuefield。
     * 候选优先读缓存；缓存未就绪时回退主单据字段扫描。
     */
    static void onQueryFieldLinkValue(IDataModel model, IPageCache pageCache,
            int row, Object newValueObj, String mainBillNumber) {
        if (row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_match");
        if (rows == null || row >= rows.size()) {
            return;
        }
        // The current row is only checked for presence here; it does not affect the candidates.
        DynamicObject targetRow = getCurrentEntryRow(model);
        if (targetRow == null) {
            return;
        }
        String mainBill = PdsTargetScanUtils.resolveScannableEntity(mainBillNumber);
        List<String> candidates = readCachedValueFieldKeys(pageCache);
        // Cached keys are preferred; an absent, unreadable or empty cache falls back to reading
        // keys from the resolved main bill.
        if (candidates == null || candidates.isEmpty()) {
            candidates = collectAllPropKeys(mainBill);
        }
        applyPeerFieldByLeftPrefix(model, row, "valuefield",
            PdsDataSourceEditHelper.toStr(newValueObj), candidates);
    }

    /** 把 valuefield 下拉候选 keys 缓存到 pageCache（JSON 字符串），便于跨事件读取 */
    static void cacheValueFieldKeys(IPageCache pageCache, List<String> keys) {
        // Null keys leave any earlier cache in place, while an empty list overwrites it with an
        // empty JSON array. Any runtime failure, including a null pageCache, ends in the catch and
        // leaves the entry unchanged.
        if (keys == null) {
            return;
        }
        try {
            pageCache.put("pds_ds_valuefield_keys",
                SerializationUtils.toJsonString(keys));
        } catch (RuntimeException ignore) {
            // ignore
        }
    }

    /** 从 pageCache 读取 valuefield 候选 keys；未命中返回 null */
    static List<String> readCachedValueFieldKeys(IPageCache pageCache) {
        // pageCache must be non-null, as it is read outside the try. The parsed List is returned
        // unchecked as List<String>; its elements are strings as long as only cacheValueFieldKeys
        // writes this key.
        String cached = pageCache.get("pds_ds_valuefield_keys");
        if (StringUtils.isBlank(cached)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(cached, List.class);
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    /** 收集主单据实体所有字段 key（委托给通用 helper） */
    static List<String> collectAllPropKeys(String bizObject) {
        return PdsDataSourceEditHelper.listAllPropKeys(bizObject);
    }

    /**
     * 按左前缀在候选中推荐 peerField 的值（sourcefield/valuefield 共用，委托给通用 helper）。
     */
    static void applyPeerFieldByLeftPrefix(IDataModel model, int row, String peerField, String newValue,
            List<String> candidates) {
        PdsDataSourceEditHelper.applyPeerFieldByLeftPrefix(model, row, peerField, newValue, candidates);
    }

    // ===== 按当前行联动全级联下拉 =====

    /**
     * 按当前行回填全部级联下拉候选。
     * <ul>
     *   <li>srcbizobject 与上次级联值不同时才重建源单据相关下拉，为空则清空下游</li>
     *   <li>随后刷新 targetfield 与 srcattfield</li>
     * </ul>
     *
     * @param row             当前行，null 直接返回
     * @param mainBill        主单据 number
     * @param downstreamCombos 需清空的下游级联字段 key 数组
     */
    static void fillCascadeCombos(IFormView view, IDataModel model, IPageCache pageCache,
            DynamicObject row, String mainBill, String[] downstreamCombos) {
        if (row == null) {
            return;
        }
        String srcBizObject = row.getString("srcbizobject.number");
        String lastCascade = pageCache.get("pds_ds_last_cascade_srcbiz");
        // Null and empty values compare equal, so with an empty baseline a row without
        // srcbizobject skips both branches. Switching to a non-blank source rebuilds the combos
        // and records it. Switching to blank clears downstream, and clearDownstreamCascade removes
        // the baseline, so later blank rows skip again.
        String effective = StringUtils.defaultString(srcBizObject);
        if (!effective.equals(StringUtils.defaultString(lastCascade))) {
            if (StringUtils.isNotBlank(srcBizObject)) {
                fillSrcBizObjectCombos(view, srcBizObject);
                pageCache.put("pds_ds_last_cascade_srcbiz", srcBizObject);
            } else {
                clearDownstreamCascade(view, pageCache, downstreamCombos);
            }
        }
        // targettype/targetkey 级联：刷新 targetfield 候选
        onTargetBizObjectChanged(view, model, pageCache, mainBill);
        // 源单据附件字段候选：按 srcentrykey 合并全部对应单据体
        reloadSrcAttFieldItemsMerged(view, model);
    }

    /** 源附件字段 items 重建：从 srcentrykey 命中的全部单据体扫描附件字段并集 */
    static void reloadSrcAttFieldItemsMerged(IFormView view, IDataModel model) {
        reloadSrcAttFieldItemsMerged(view, model, getSrcTypeOfCurrentRow(model));
    }

    /** 源附件字段 items 重建重载：srcType 由调用方传入 */
    static void reloadSrcAttFieldItemsMerged(IFormView view, IDataModel model, MainEntityType srcType) {
        if (srcType == null) {
            setComboItems(view, "srcattfield", new ArrayList<>(0));
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_attach");
        if (rows == null || rows.isEmpty()) {
            setComboItems(view, "srcattfield", PdsDataSourceEditHelper.scanAttachmentFields(srcType, null));
            return;
        }
        Set<String> entryKeys = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            String entryKey = r.getString("srcentrykey");
            if (StringUtils.isBlank(entryKey)) {
                // 任一行未填 entry → 视为主单据范围，回退到主单扫描
                setComboItems(view, "srcattfield", PdsDataSourceEditHelper.scanAttachmentFields(srcType, null));
                return;
            }
            entryKeys.add(entryKey);
        }
        Set<String> seen = new HashSet<>();
        List<ComboItem> opts = new ArrayList<>();
        for (String entryKey : entryKeys) {
            EntryType entry = PdsDataSourceEditHelper.findEntry(srcType, entryKey);
            if (entry == null) {
                continue;
            }
            PdsDataSourceEditHelper.collectAttachmentProps(entry.getProperties(), seen, opts);
        }
        setComboItems(view, "srcattfield", opts);
    }

    // ===== 内部 utils =====

    /** helper: 设置控件 comboItems */
    private static void setComboItems(IFormView view, String controlKey, List<ComboItem> items) {
        PdsDataSourceEditHelper.setControlComboItems(view, controlKey, items);
    }

    /**
     * helper: 取当前行 DynamicObject；取不到时返回 null。
     * 仅捕获 RuntimeException，Error 级异常继续抛出。
     */
    private static DynamicObject getCurrentEntryRow(IDataModel model) {
        try {
            return PdsDataSourceEntryHelper.getCurrentEntryRow(model);
        } catch (RuntimeException ex) {
            // 当前无选中行或行已删除，返回 null 让调用方短路
            return null;
        }
    }

    /** helper: 取当前行 srcbizobject 的 MainEntityType；行缺失返回 null */
    private static MainEntityType getSrcTypeOfCurrentRow(IDataModel model) {
        DynamicObject row = getCurrentEntryRow(model);
        if (row == null) {
            return null;
        }
        // The source type always follows the model's current entry row, so that row must be the
        // one the refresh is meant for.
        return PdsDataSourceEditHelper.safeGetDataEntityType(row.getString("srcbizobject.number"));
    }

}
