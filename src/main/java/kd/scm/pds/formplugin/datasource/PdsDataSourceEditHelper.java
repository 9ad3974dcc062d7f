/*
 * Static helper behind a data-source edit form. Metadata scanning, JSON persistence and
 * modification tracking are passed straight through to PdsScanHelper, PdsJsonPersistHelper and
 * PdsModificationHelper. The logic kept here works on the form's IDataModel rows. It pairs a typed
 * field in entry_match or entry_field with a peer field by longest prefix. It back-fills derived
 * type and caption columns from entity metadata, and picks a default sourcekey for the source
 * bill. It also locks head fields once the record has a key, and packs the edited row into an
 * ordered DTO map. keyFieldsChanged compares that DTO against the stored row.
 */
package kd.scm.pds.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsFieldMatchUtils;
import kd.scm.pds.common.datasource.PdsTargetScanUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
final class PdsDataSourceEditHelper {

    private static final int JSON_LENGTH_WARN_THRESHOLD = 4000;

    /**
     * Resource module passed to ResManager.loadKDString so the keyword captions below resolve in
     * the user's language.
     */
    private static final String I18N_MODULE = "scm-pds-formplugin";

    private static final String ATTACHMENT_KEYWORD = "Attachment";

    private static final String[] SUB_ENTRY_KEYS = {"entry_match", "entry_field", "entry_attach"};
    private static final String[] DIFF_JSON_FIELDS = {"condition", "match_json", "field_json", "attach_json"};

    private static final String[] NAME_BLACKLIST_KEYWORDS = {
        ResManager.loadKDString("模板", "PdsDataSourceEditHelper_0", I18N_MODULE),
        ResManager.loadKDString("关键流程", "PdsDataSourceEditHelper_1", I18N_MODULE),
        ResManager.loadKDString("主流程", "PdsDataSourceEditHelper_2", I18N_MODULE),
        ResManager.loadKDString("工作流", "PdsDataSourceEditHelper_3", I18N_MODULE),
        ResManager.loadKDString("审批流", "PdsDataSourceEditHelper_4", I18N_MODULE),
    };

    /**
     * These one-line members forward unchanged to the scan, JSON-persist and modification helpers,
     * so form plugins can call everything through this single class.
     */
    static MainEntityType safeGetDataEntityType(String number) { return PdsScanHelper.safeGetDataEntityType(number); }
    static EntryType findEntry(MainEntityType type, String entryKey) { return PdsScanHelper.findEntry(type, entryKey); }
    /**
     * The caption is wrapped in a LocaleString built from the plain display text, while the value
     * is stored as given and is what the combo returns on selection.
     */
    static ComboItem toComboItem(String display, String value) {
        ComboItem ci = new ComboItem();
        ci.setCaption(new LocaleString(display));
        ci.setValue(value);
        return ci;
    }

    static boolean shouldSkipTreeNode(String key, String name) { return PdsScanHelper.shouldSkipTreeNode(key, name); }

    static Map<String, String> buildTargetNameMap(String bizObjectNumber) { return PdsScanHelper.buildTargetNameMap(bizObjectNumber); }

    static List<ComboItem> scanEntryComboItems(MainEntityType type) { return PdsScanHelper.scanEntryComboItems(type); }

    static List<ComboItem> scanFieldItemsOfEntry(String mainBill, String entryKey) { return PdsScanHelper.scanFieldItemsOfEntry(mainBill, entryKey); }

    static List<ComboItem> scanAttachmentFields(MainEntityType srcType, String entryKey) { return PdsScanHelper.scanAttachmentFields(srcType, entryKey); }
    static void collectAttachmentProps(Collection<IDataEntityProperty> props, Set<String> seen, List<ComboItem> opts) { PdsScanHelper.collectAttachmentProps(props, seen, opts); }

    static List<ComboItem> scanKeyFieldCandidates(String bizObject) { return PdsScanHelper.scanKeyFieldCandidates(bizObject); }
    static List<ComboItem> scanKeyFieldCandidatesDirect(String bizObject) { return PdsScanHelper.scanKeyFieldCandidatesDirect(bizObject); }
    static String keyFieldCaption(String bizObject, String key) { return PdsScanHelper.keyFieldCaption(bizObject, key); }

    static boolean hasRootProperty(String bizNumber, String propKey) { return PdsScanHelper.hasRootProperty(bizNumber, propKey); }
    static boolean hasRootProperty(MainEntityType type, String propKey) { return PdsScanHelper.hasRootProperty(type, propKey); }

    static List<String> listFieldKeys(String bizObject, String entryKey) { return PdsScanHelper.listFieldKeys(bizObject, entryKey); }

    static boolean isFilterConditionJsonEmpty(String json) { return PdsJsonPersistHelper.isFilterConditionJsonEmpty(json); }
    static void loadSubEntryFromJson(IDataModel model, IFormView view, String entryKey, String json, String[] fields) { PdsJsonPersistHelper.loadSubEntryFromJson(model, view, entryKey, json, fields); }
    static void loadFilterGridFromModel(IFormView view, IDataModel model, String srcBizObject, DynamicObject row) { PdsJsonPersistHelper.loadFilterGridFromModel(view, model, srcBizObject, row); }
    static void refreshFilterGridEntity(IFormView view, String srcBizObject) { PdsJsonPersistHelper.refreshFilterGridEntity(view, srcBizObject); }

    /**
     * Null stays null instead of becoming the text "null", so the blank checks used throughout
     * treat a missing model value as absent.
     */
    static String toStr(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Accepts a loaded DynamicObject, a fastjson JSONObject or a plain value, and returns the
     * "number" property for the first two and the value's text otherwise.
     */
    static String toBizNumber(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("number");
        }
        if (v instanceof JSONObject) {
            return ((JSONObject) v).getString("number");
        }
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Reduces a reference value to its primary key: getPkValue for a DynamicObject, the "id" entry
     * for a JSONObject, and the value itself otherwise, on the assumption it is already a key.
     */
    static Object pkOfDyn(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof JSONObject) {
            return ((JSONObject) v).get("id");
        }
        return v;
    }

    /**
     * A null row gives false; otherwise the property is looked up by key on the row's own entity
     * type, not on any other metadata.
     */
    static boolean hasEntityProp(DynamicObject first, String fieldKey) {
        return first != null && first.getDataEntityType().getProperties().get(fieldKey) != null;
    }

    static PdsTargetScanUtils.PdsTarget findTargetByKey(String bizObj, String targetKey) { return PdsScanHelper.findTargetByKey(bizObj, targetKey); }
    static PdsTargetScanUtils.PdsTarget findTargetByKeyDirect(String bizObj, String targetKey) { return PdsScanHelper.findTargetByKeyDirect(bizObj, targetKey); }

    /**
     * Blank strings are folded to null before comparing, so "", "  " and null are all equal.
     * Non-blank values must match exactly, so " a" and "a" differ.
     */
    static boolean equalsStrNullSafe(String a, String b) {
        String na = StringUtils.isBlank(a) ? null : a;
        String nb = StringUtils.isBlank(b) ? null : b;
        return na == null ? nb == null : na.equals(nb);
    }

    /**
     * Both sides are reduced by pkOfDyn and compared as text. A DynamicObject with key 100, a
     * JSONObject with id 100 and the string "100" are therefore all equal.
     */
    static boolean equalsPkNullSafe(Object a, Object b) {
        Object pa = pkOfDyn(a);
        Object pb = pkOfDyn(b);
        String na = pa == null ? null : String.valueOf(pa);
        String nb = pb == null ? null : String.valueOf(pb);
        return na == null ? nb == null : na.equals(nb);
    }

    /**
     * A null old row means a new entry and always counts as changed. Otherwise only targetkey,
     * valuetype, srcbizobject and extplugin are compared, using the DTO keys written by
     * buildReturnDto, and the first difference returns true.
     */
    static boolean keyFieldsChanged(DynamicObject oldRow, Map<String, Object> dto) {
        if (oldRow == null) {
            return true;
        }
        if (!equalsStrNullSafe(oldRow.getString("targetkey"), toStr(dto.get("targetkey")))) {
            return true;
        }
        if (!equalsStrNullSafe(oldRow.getString("valuetype"), toStr(dto.get("valuetype")))) {
            return true;
        }
        if (!equalsPkNullSafe(oldRow.getDynamicObject("srcbizobject"), dto.get("srcbizobject"))) {
            return true;
        }
        return !equalsPkNullSafe(oldRow.getDynamicObject("extplugin"), dto.get("extplugin"));
    }

    public static boolean hasRealModification(IPageCache cache) { return PdsModificationHelper.hasRealModification(cache); }
    public static void setHasRealModification(IPageCache cache, boolean v) { PdsModificationHelper.setHasRealModification(cache, v); }
    public static void markCurrentModified(IDataModel model, IPageCache cache, String tabKey) { PdsModificationHelper.markCurrentModified(model, cache, tabKey); }
    public static void markGlobalModified(IPageCache cache, String tabKey) { PdsModificationHelper.markGlobalModified(cache, tabKey); }
    public static void markTargetModified(IPageCache cache, String targetName, String tabKey) { PdsModificationHelper.markTargetModified(cache, targetName, tabKey); }
    static void markModifiedTab(IPageCache cache, String targetName, String tabKey) { PdsModificationHelper.markModifiedTab(cache, targetName, tabKey); }
    static void clearAllModifiedTabs(IPageCache cache) { PdsModificationHelper.clearAllModifiedTabs(cache); }
    static String buildModifiedSummary(IPageCache cache) { return PdsModificationHelper.buildModifiedSummary(cache); }
    static void bindFilterGridAndApplyJson(IFormView view, String srcBizNumber, String conditionJson) { PdsJsonPersistHelper.bindFilterGridAndApplyJson(view, srcBizNumber, conditionJson); }
    static String readFilterGridConditionJson(IFormView view) { return PdsJsonPersistHelper.readFilterGridConditionJson(view); }
    static String serializeSubEntryToJson(IDataModel model, String entryKey, String[] fields) { return PdsJsonPersistHelper.serializeSubEntryToJson(model, entryKey, fields); }

    public static List<String> listAllPropKeys(String bizObject) { return PdsScanHelper.listAllPropKeys(bizObject); }

    /**
     * Candidates are sorted in place, longest first with null counted as length 0, before
     * pickLongestPrefix runs, so the caller's list order changes. A blank input, an empty pool or
     * no hit writes "" so a stale peer value is cleared.
     */
    public static void applyPeerFieldByLeftPrefix(IDataModel model, int row, String peerField, String newValue, List<String> candidates) {
        String hit = null;
        if (StringUtils.isNotBlank(newValue) && candidates != null && !candidates.isEmpty()) {
            candidates.sort((a, b) -> Integer.compare(b == null ? 0 : b.length(), a == null ? 0 : a.length()));
            hit = PdsFieldMatchUtils.pickLongestPrefix(newValue, candidates);
        }
        model.setValue(peerField, hit == null ? "" : hit, row);
    }

    /**
     * The degree is the shorter length of queryfield and valuefield, or 0 when either is blank.
     * For example, "billno" (6) and "bill" (4) give 4. A null model or an out-of-range row leaves
     * the entry untouched.
     */
    public static void updateMatchDegree(IDataModel model, int row) {
        if (model == null || row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_match");
        if (rows == null || row >= rows.size()) {
            return;
        }
        DynamicObject matchRow = rows.get(row);
        String queryField = matchRow.getString("queryfield");
        String valueField = matchRow.getString("valuefield");
        int degree = 0;
        if (StringUtils.isNotBlank(queryField) && StringUtils.isNotBlank(valueField)) {
            degree = Math.min(queryField.length(), valueField.length());
        }
        model.setValue("matchdegree", degree, row);
    }

    /**
     * The isQuery flag picks both the entity and the column: the source object with
     * queryfieldtype, or the main bill with valuefieldtype. A blank entity returns early, leaving
     * the type column as it was.
     */
    public static void applyMatchFieldType(IFormView view, int matchRow, Object newValue, boolean isQuery,
                                            String srcBizObject, String mainBill) {
        String entityName = isQuery ? srcBizObject : mainBill;
        if (StringUtils.isBlank(entityName)) {
            return;
        }
        String targetTypeField = isQuery ? "queryfieldtype" : "valuefieldtype";
        ExtFilterUtils.setPropertyType(view, entityName, newValue, targetTypeField, matchRow);
    }

    /**
     * Candidates are the field keys of the chosen source entry. With no source object the list is
     * null, so applyPeerFieldByLeftPrefix clears sourcefield to "".
     */
    public static void linkSourceFieldByTarget(IDataModel model, int row, String newTargetValue,
                                                String srcBizObject, String srcEntryKey) {
        if (model == null || row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_field");
        if (rows == null || row >= rows.size()) {
            return;
        }
        List<String> candidates = StringUtils.isBlank(srcBizObject) ? null
                : listFieldKeys(srcBizObject, srcEntryKey);
        applyPeerFieldByLeftPrefix(model, row, "sourcefield", newTargetValue, candidates);
    }

    public static String[] resolveFieldType(String entityNumber, String fieldName) {
        return PdsScanHelper.resolveFieldType(entityNumber, fieldName);
    }

    static String resolveFieldDisplayName(String entityNumber, String fieldName) {
        return PdsScanHelper.resolveFieldDisplayName(entityNumber, fieldName);
    }

    /**
     * A blank target clears datatype. Otherwise only the type slot of the resolved pair is used,
     * so the resolver must return an array of at least one element.
     */
    public static void carryDatatypeByTargetField(IDataModel model, int row, String newTargetValue, String mainBill) {
        if (model == null || row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_field");
        if (rows == null || row >= rows.size()) {
            return;
        }
        if (StringUtils.isBlank(newTargetValue)) {
            model.setValue("datatype", null, row);
            return;
        }
        // r[0] 为字段类型，r[1] 为基础资料实体
        String[] r = resolveFieldType(mainBill, newTargetValue);
        model.setValue("datatype", r[0], row);
    }

    /**
     * A blank source clears srcfieldtype, basedataentity and colname together, so none of the
     * three keeps describing a field that is no longer selected.
     */
    public static void carrySrcFieldTypeBySource(IDataModel model, int row, String newSourceValue, String srcBizObject) {
        if (model == null || row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_field");
        if (rows == null || row >= rows.size()) {
            return;
        }
        if (StringUtils.isBlank(newSourceValue)) {
            model.setValue("srcfieldtype", null, row);
            model.setValue("basedataentity", null, row);
            model.setValue("colname", null, row);
            return;
        }
        // 字段类型写 srcfieldtype，基础资料实体写 basedataentity
        String[] r = resolveFieldType(srcBizObject, newSourceValue);
        model.setValue("srcfieldtype", r[0], row);
        model.setValue("basedataentity", r[1], row);
        // 填充 colname
        String displayName = resolveFieldDisplayName(srcBizObject, newSourceValue);
        model.setValue("colname", displayName, row);
    }

    /**
     * Fills only blank derived columns (datatype, srcfieldtype, basedataentity, colname) and never
     * overwrites a value already present, so manual edits and values written by the carry methods
     * survive.
     */
    public static void refillEntryFieldDerivedTypes(IDataModel model, String mainBill, String srcBizObject) {
        if (model == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_field");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // One try wraps the whole loop, so a RuntimeException on any row also stops the rows after
        // it, with no error shown.
        try {
            // Rows are written back through model.setValue with index i, which matches the
            // position read from the same collection.
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject r = rows.get(i);
                if (r == null) {
                    continue;
                }
                String curDt = r.getString("datatype");
                if (StringUtils.isBlank(curDt)) {
                    String tgt = r.getString("targetfield");
                    if (StringUtils.isNotBlank(tgt) && StringUtils.isNotBlank(mainBill)) {
                        String[] rt = resolveFieldType(mainBill, tgt);
                        if (rt[0] != null) {
                            model.setValue("datatype", rt[0], i);
                        }
                    }
                }
                String curSft = r.getString("srcfieldtype");
                if (StringUtils.isBlank(curSft)) {
                    String src = r.getString("sourcefield");
                    if (StringUtils.isNotBlank(src) && StringUtils.isNotBlank(srcBizObject)) {
                        String[] rs = resolveFieldType(srcBizObject, src);
                        if (rs[0] != null) {
                            model.setValue("srcfieldtype", rs[0], i);
                            // basedataentity is set only when the field type resolved and the
                            // column is still blank. A resolved type with no base-data entity
                            // leaves it empty.
                            if (rs[1] != null && StringUtils.isBlank(r.getString("basedataentity"))) {
                                model.setValue("basedataentity", rs[1], i);
                            }
                        }
                    }
                }
                // 回填 colname
                String curColName = r.getString("colname");
                if (StringUtils.isBlank(curColName)) {
                    String src = r.getString("sourcefield");
                    if (StringUtils.isNotBlank(src) && StringUtils.isNotBlank(srcBizObject)) {
                        String dn = resolveFieldDisplayName(srcBizObject, src);
                        if (dn != null) {
                            model.setValue("colname", dn, i);
                        }
                    }
                }
            }
        } catch (RuntimeException ignore) {
            // 回填失败时忽略
        }
    }

    /**
     * When the caller supplies no candidates, the pool falls back to every property key of the
     * entity that PdsTargetScanUtils.resolveScannableEntity picks for the main bill. The query
     * value is converted to text before matching.
     */
    public static void linkValueFieldByQuery(IDataModel model, int row, Object newQueryValue,
                                             List<String> candidates, String mainBill) {
        if (model == null || row < 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_match");
        if (rows == null || row >= rows.size()) {
            return;
        }
        List<String> pool = candidates;
        if (pool == null || pool.isEmpty()) {
            pool = listAllPropKeys(PdsTargetScanUtils.resolveScannableEntity(mainBill));
        }
        applyPeerFieldByLeftPrefix(model, row, "valuefield", toStr(newQueryValue), pool);
    }

    public static void reloadSrcAttFieldItems(IFormView view, MainEntityType srcType, String entryKey) { PdsScanHelper.reloadSrcAttFieldItems(view, srcType, entryKey); }
    public static void setControlComboItems(IFormView view, String controlKey, List<ComboItem> items) { PdsJsonPersistHelper.setControlComboItems(view, controlKey, items); }
    static void clearHeadFieldsBizChanged(IDataModel model) { PdsModificationHelper.clearHeadFieldsBizChanged(model); }
    static void clearSubEntryBizChanged(IDataModel model) { PdsModificationHelper.clearSubEntryBizChanged(model); }
    static void recomputeRealModificationByDiff(IDataModel model, IPageCache cache) { PdsModificationHelper.recomputeRealModificationByDiff(model, cache); }

    /**
     * Disables mainobject and entrytype once the record has been saved. A new form, a missing
     * entity, or a key that is null, empty or "0" counts as unsaved and leaves them editable.
     */
    public static void lockHeadFieldsIfSaved(IFormView view, IDataModel model) {
        OperationStatus opStatus = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(opStatus)) {
            return;
        }
        DynamicObject entity = model.getDataEntity();
        if (entity == null) {
            return;
        }
        Object pk = entity.getPkValue();
        if (pk == null) {
            return;
        }
        String pkStr = String.valueOf(pk);
        if (pkStr.isEmpty() || "0".equals(pkStr)) {
            return;
        }
        view.setEnable(Boolean.FALSE, "mainobject", "entrytype");
    }

    /** 由 mainobject 编号推导父级 bos_objecttype；已是父级时直接返回 mainObj */
    public static DynamicObject deriveBizObject(String mainNumber, DynamicObject mainObj) {
        if (StringUtils.isBlank(mainNumber)) {
            return null;
        }
        // When normalizeToParent returns the number unchanged, the given mainObj is already the
        // parent and is reused without a query.
        String parent = PdsTargetScanUtils.normalizeToParent(mainNumber);
        if (parent.equals(mainNumber)) {
            return mainObj;
        }
        // Otherwise the parent bos_objecttype is read through the cache by its number.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_objecttype",
                new QFilter[]{new QFilter("number", "=", parent)});
    }

    /** 按单据类型默认回填 sourcekey（显式映射 → 字段存在性兜底）；targettype 为 3 时不填 */
    static void applyDefaultSourceKey(IDataModel model, String srcBizNumber) {
        if (StringUtils.isBlank(srcBizNumber)) {
            return;
        }
        String targetType = toStr(model.getValue("targettype"));
        // Target type "3" returns before any lookup, so sourcekey keeps whatever it held.
        if ("3".equals(targetType)) {
            return;
        }
        // An explicit mapping wins without loading metadata. For example, src_selectsupplier sets
        // "parentid" directly.
        String explicitKey = SOURCEKEY_EXPLICIT_MAP.get(srcBizNumber);
        if (explicitKey != null) {
            model.setValue("sourcekey", explicitKey);
            return;
        }
        MainEntityType type = safeGetDataEntityType(srcBizNumber);
        if (type == null) {
            return;
        }
        String mainTable;
        // If reading the alias throws, mainTable becomes null, which fails the equalsIgnoreCase
        // check below and falls through to the property probes.
        try {
            mainTable = type.getAlias();
        } catch (RuntimeException e) {
            mainTable = null;
        }
        String pick;
        // The order of checks is fixed: the project main table gives "id", then the first root
        // property found among project, parentid and billid. If none exist, sourcekey is left
        // unchanged.
        if (SRC_PROJECT_TABLE.equalsIgnoreCase(mainTable)) {
            pick = "id";
        } else if (hasRootProperty(type, "project")) {
            pick = "project";
        } else if (hasRootProperty(type, "parentid")) {
            pick = "parentid";
        } else if (hasRootProperty(type, "billid")) {
            pick = "billid";
        } else {
            return;
        }
        model.setValue("sourcekey", pick);
    }

    /**
     * Compared case-insensitively against the source entity's main table alias.
     */
    private static final String SRC_PROJECT_TABLE = "t_src_project";

    /**
     * Static initialisation runs when the class loads, before any static method call, so
     * applyDefaultSourceKey can read this map even though it is declared after that method.
     */
    private static final Map<String, String> SOURCEKEY_EXPLICIT_MAP;
    static {
        Map<String, String> m = new HashMap<>(8);
        m.put("src_enroll_supplier", "id");
        m.put("src_selectsupplier", "parentid");
        m.put("src_bidopensupplier", "billid");
        m.put("src_enrollsupplier", "billid");
        m.put("src_decisionsumsup", "project");
        SOURCEKEY_EXPLICIT_MAP = m;
    }

    /** editTargetKey / editEntryId 仅在页面参数中存在时写入 */
    static Map<String, Object> buildReturnDto(IFormView view, IDataModel model) {
        // A LinkedHashMap keeps the keys in insertion order for the receiver. Reference fields are
        // reduced to keys by pkOfDyn, and scalar fields go through toStr.
        Map<String, Object> ret = new LinkedHashMap<>(32);
        // The confirmed flag is always true in the DTO built here.
        ret.put("confirmed", Boolean.TRUE);
        ret.put("targetkey", toStr(model.getValue("targetkey")));
        ret.put("targettype", toStr(model.getValue("targettype")));
        ret.put("valuetype", toStr(model.getValue("valuetype")));
        ret.put("srcbizobject", pkOfDyn(model.getValue("srcbizobject")));
        ret.put("extplugin", pkOfDyn(model.getValue("extplugin")));
        ret.put("sourcekey", toStr(model.getValue("sourcekey")));
        ret.put("mainkey", toStr(model.getValue("mainkey")));
        ret.put("sourceenable", model.getValue("sourceenable"));
        // The model field targetname is exported under the mixed-case key targetName, so readers
        // must use that spelling.
        ret.put("targetName", toStr(model.getValue("targetname")));
        ret.put("orderby", pkOfDyn(model.getValue("orderby")));
        // The filter condition is read from the filter grid control rather than the model. Each
        // sub-entry is serialized with its column list from PdsDataSourceConstant.
        ret.put("condition", readFilterGridConditionJson(view));
        ret.put("match_json", serializeSubEntryToJson(model, "entry_match", PdsDataSourceConstant.MATCH_FIELDS));
        ret.put("field_json", serializeSubEntryToJson(model, "entry_field", PdsDataSourceConstant.FIELD_FIELDS));
        ret.put("attach_json", serializeSubEntryToJson(model, "entry_attach", PdsDataSourceConstant.ATTACH_FIELDS));
        Object editTk = view.getFormShowParameter().getCustomParam("editTargetKey");
        if (editTk != null) {
            ret.put("editTargetKey", editTk);
        }
        Object editEid = view.getFormShowParameter().getCustomParam("editEntryId");
        if (editEid != null) {
            ret.put("editEntryId", editEid);
        }
        return ret;
    }

    private PdsDataSourceEditHelper() {
        // utility
    }
}
