/*
 * Reads entity metadata through the platform metadata service and turns it into dropdown items,
 * field-key lists, captions and field type codes for a data-source editing form. Most entry points
 * take a business object number and load its MainEntityType through safeGetDataEntityType, which
 * returns null instead of throwing. They then walk root properties, entry types or attachment-like
 * properties, usually dropping keys ending in "_id" and keys in the shared system-field blacklist.
 * Dotted field paths are split at the first dot and resolved recursively through entries and
 * basedata references, by parallel routines for type codes and for display names. The class keeps
 * no mutable state; its only data is a keyword array loaded when the class initializes.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsTargetScanUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描工具（基于元数据反射）。
 *
 * <p>工具类不持有状态字段。</p>
 */
final class PdsScanHelper {

    /** i18n 模块号 */
    private static final String I18N_MODULE = "scm-pds-formplugin";

    /**
     * Localized keywords are loaded once when the class initializes. shouldSkipTreeNode skips any
     * tree node whose name contains one of them as a substring.
     */
    private static final String[] NAME_BLACKLIST_KEYWORDS = {
            ResManager.loadKDString("模板", "PdsScanHelper_0", I18N_MODULE),
            ResManager.loadKDString("关键流程", "PdsScanHelper_1", I18N_MODULE),
            ResManager.loadKDString("主流程", "PdsScanHelper_2", I18N_MODULE),
            ResManager.loadKDString("工作流", "PdsScanHelper_3", I18N_MODULE),
            ResManager.loadKDString("审批流", "PdsScanHelper_4", I18N_MODULE)
    };

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private PdsScanHelper() {
    }

    // ------------------------------------------------------------
    // Entity / Entry 反射
    // ------------------------------------------------------------

    /** 拿不到元数据时返回 null，不抛异常 */
    static MainEntityType safeGetDataEntityType(final String number) {
        // A blank number returns null before the metadata service is called.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // Any runtime exception from the metadata lookup becomes null, so callers only need a null
        // check and never see the failure.
        try {
            return MetadataServiceHelper.getDataEntityType(number);
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /** 在 root entity 上找按 propertyKey 命名的 EntryType */
    static EntryType findEntry(final MainEntityType type, final String entryKey) {
        if (type == null || StringUtils.isBlank(entryKey)) {
            return null;
        }
        final Map<String, EntityType> entities = type.getAllEntities();
        if (entities == null) {
            return null;
        }
        // Fast path where the map key equals the entry key. The result is returned only if that
        // entity is an EntryType; anything else falls through to the name scan.
        final EntityType child = entities.get(entryKey);
        if (child instanceof EntryType) {
            return (EntryType) child;
        }
        // Fallback linear scan that matches on entity name, for maps whose keys differ from the
        // names. The first match wins.
        for (EntityType et : entities.values()) {
            if (et instanceof EntryType && entryKey.equals(et.getName())) {
                return (EntryType) et;
            }
        }
        return null;
    }

    /** 仅当 type 为 MainEntityType 时查找分录，其他类型返回 null */
    static EntryType findEntry(final EntityType type, final String entryKey) {
        // Used by the recursive resolvers, which hold a general EntityType. When the current type
        // is itself an EntryType this yields null, so a path cannot drill from one entry into
        // another.
        if (type instanceof MainEntityType) {
            return findEntry((MainEntityType) type, entryKey);
        }
        return null;
    }

    // ------------------------------------------------------------
    // 目标树节点过滤
    // ------------------------------------------------------------

    static boolean shouldSkipTreeNode(final String key, final String name) {
        if (key != null) {
            // The key is lowercased before matching, and a key that contains any blacklist token
            // as a substring is skipped.
            final String lk = key.toLowerCase();
            for (final String bl : PdsTargetScanUtils.ENTRY_BLACKLIST) {
                if (lk.equals(bl) || lk.contains(bl)) {
                    return true;
                }
            }
        }
        // Name matching is a case-sensitive substring test. A null key or null name just skips
        // that check, so when both are null the method returns false.
        if (name != null) {
            for (final String kw : NAME_BLACKLIST_KEYWORDS) {
                if (name.contains(kw)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------
    // 目标名称缓存
    // ------------------------------------------------------------

    /** 单次反射构造 targetKey→name 的内存 map。异常时返回已收集的 map。 */
    static Map<String, String> buildTargetNameMap(final String bizObjectNumber) {
        // The map is never null. When two targets share a key, the later one's name overwrites the
        // earlier one.
        final Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(bizObjectNumber)) {
            return map;
        }
        // If scanning fails midway, the entries already put are kept and returned.
        try {
            for (final PdsTargetScanUtils.PdsTarget t : PdsTargetScanUtils.scanTargets(bizObjectNumber)) {
                map.put(t.getKey(), t.getName());
            }
        } catch (final RuntimeException ignored) {
            // 扫描出错不阻断
        }
        return map;
    }

    // ------------------------------------------------------------
    // ComboItem 列表构造
    // ------------------------------------------------------------

    static List<ComboItem> scanEntryComboItems(final MainEntityType type) {
        if (type == null) {
            return new ArrayList<>(0);
        }
        final List<PdsTargetScanUtils.PdsTarget> entries = PdsTargetScanUtils.scanEntriesFromType(type);
        final List<ComboItem> list = new ArrayList<>(entries.size());
        // Each caption has the form "name(key)"; for example, a target named "Lines" with key
        // "entryentity" shows as "Lines(entryentity)" and stores "entryentity" as its value.
        for (final PdsTargetScanUtils.PdsTarget t : entries) {
            list.add(PdsDataSourceEditHelper.toComboItem(t.getName() + "(" + t.getKey() + ")", t.getKey()));
        }
        return list;
    }

    /**
     * Takes one entry's fields from the flat property map returned by PdsMetadataUtil, keeping
     * only keys that start with "entryKey.". The stripped suffix becomes the item value and the
     * map value becomes the caption. Blank input or an empty map returns an immutable empty list,
     * so callers must not add to it.
     */
    static List<ComboItem> scanFieldItemsOfEntry(final String mainBill, final String entryKey) {
        if (StringUtils.isBlank(mainBill) || StringUtils.isBlank(entryKey)) {
            return Collections.emptyList();
        }
        final Map<String, String> allProps = PdsMetadataUtil.getAllProMap(mainBill, true, true);
        if (allProps == null || allProps.isEmpty()) {
            return Collections.emptyList();
        }
        // Including the dot in the prefix stops entry "entry" from matching "entry2.qty". With
        // entry "entryentity", the key "entryentity.qty" yields the value "qty".
        final String prefix = entryKey + ".";
        final List<ComboItem> list = new ArrayList<>(allProps.size());
        for (final Map.Entry<String, String> e : allProps.entrySet()) {
            final String k = e.getKey();
            if (!k.startsWith(prefix)) {
                continue;
            }
            final String fieldKey = k.substring(prefix.length());
            // The "_id" check and the blacklist check both run on the stripped field key, not on
            // the full path.
            if (fieldKey.endsWith("_id")) {
                continue;
            }
            if (PdsDataSourceConstant.SYSTEM_FIELD_BLACKLIST.contains(fieldKey)) {
                continue;
            }
            list.add(PdsDataSourceEditHelper.toComboItem(e.getValue(), fieldKey));
        }
        return list;
    }

    /**
     * With a non-blank entry key, only that entry's attachment properties are scanned, and a
     * missing entry gives an empty list. Otherwise root attachment properties come first, then
     * every entity in getAllEntities. Attachment detection relies on the runtime class's simple
     * name containing "Attachment", and the shared seen set lets the first occurrence of a name
     * win.
     */
    static List<ComboItem> scanAttachmentFields(final MainEntityType srcType, final String entryKey) {
        final List<ComboItem> opts = new ArrayList<>();
        if (srcType == null) {
            return opts;
        }
        final Set<String> seen = new HashSet<>();
        if (StringUtils.isNotBlank(entryKey)) {
            final EntryType entry = findEntry(srcType, entryKey);
            if (entry != null) {
                collectAttachmentProps(entry.getProperties(), seen, opts);
            }
            return opts;
        }
        collectAttachmentProps(srcType.getProperties(), seen, opts);
        final Map<String, EntityType> entities = srcType.getAllEntities();
        if (entities == null) {
            return opts;
        }
        for (final Map.Entry<String, EntityType> en : entities.entrySet()) {
            final EntityType entity = en.getValue();
            if (entity == null) {
                continue;
            }
            // An attachment-type entity becomes one item, keyed by its map key or by its name when
            // the key is blank. The continue keeps its properties from also being added.
            if (entity.getClass().getSimpleName().contains("Attachment")) {
                final String entityKey = StringUtils.isNotBlank(en.getKey()) ? en.getKey() : entity.getName();
                if (StringUtils.isNotBlank(entityKey) && seen.add(entityKey)) {
                    opts.add(PdsDataSourceEditHelper.toComboItem(entityKey, entityKey));
                }
                continue;
            }
            // Other entry types add their attachment properties. Entities that are neither
            // attachment-like nor entries are ignored.
            if (entity instanceof EntryType) {
                collectAttachmentProps(entity.getProperties(), seen, opts);
            }
        }
        return opts;
    }

    /**
     * Appends to opts in iteration order, with caption and value both set to the property name.
     * Because seen.add returns false for a repeat, a name already collected by an earlier call is
     * not added twice.
     */
    static void collectAttachmentProps(final Collection<IDataEntityProperty> props,
                                       final Set<String> seen,
                                       final List<ComboItem> opts) {
        if (props == null) {
            return;
        }
        for (final IDataEntityProperty p : props) {
            if (p == null) {
                continue;
            }
            if (p.getClass().getSimpleName().contains("Attachment")) {
                final String name = p.getName();
                if (StringUtils.isNotBlank(name) && seen.add(name)) {
                    opts.add(PdsDataSourceEditHelper.toComboItem(name, name));
                }
            }
        }
    }

    // ------------------------------------------------------------
    // 主键 / 字段查询
    // ------------------------------------------------------------

    /**
     * 主键候选字段列表（仅 root property）。
     *
     * <p>与 {@link #scanFieldItemsOfEntry(String, String)} 的差异：
     * 该方法只返回可扫描实体的 root property（不带 entry 前缀），用于 key_field 主键字段下拉；
     * 以 _id 结尾及系统黑名单中的字段会被过滤掉。</p>
     */
    static List<ComboItem> scanKeyFieldCandidates(final String bizObject) {
        // Maps the business object to the entity that is actually scanned before loading metadata,
        // so candidates may come from a different entity than the input number.
        final String scanBill = PdsTargetScanUtils.resolveScannableEntity(bizObject);
        return collectKeyFieldItems(safeGetDataEntityType(scanBill));
    }

    /**
     * 直接按业务对象编码扫描 key_field 候选列表。
     *
     * <p>先取业务对象的实体元数据；取不到或其无分录时，改用
     * {@link PdsTargetScanUtils#loadEntityTypeFromForm(String)} 取得的实体（非 null 时），
     * 再扫描其 root property 作为候选。</p>
     *
     * @param bizObject 业务对象编码
     * @return root property 候选列表（可能为空 list，非 null）
     */
    static List<ComboItem> scanKeyFieldCandidatesDirect(final String bizObject) {
        MainEntityType type = safeGetDataEntityType(bizObject);
        // Falls back to the form-derived entity when metadata is missing or has no entries. If
        // that also yields null, the original value, possibly null, is kept and produces an empty
        // list.
        if (type == null || !hasEntryEntities(type)) {
            final MainEntityType layoutType = PdsTargetScanUtils.loadEntityTypeFromForm(bizObject);
            if (layoutType != null) {
                type = layoutType;
            }
        }
        return collectKeyFieldItems(type);
    }

    static boolean hasEntryEntities(final MainEntityType type) {
        return PdsTargetScanUtils.hasEntryEntities(type);
    }

    /** 抽出公共的 root property 扫描逻辑，供 scanKeyFieldCandidates / scanKeyFieldCandidatesDirect 共享 */
    static List<ComboItem> collectKeyFieldItems(final MainEntityType type) {
        // Returns a mutable list, empty when the type is null.
        final List<ComboItem> list = new ArrayList<>();
        if (type == null) {
            return list;
        }
        // The used set drops repeated property names so each key appears only once.
        final Set<String> used = new HashSet<>();
        for (final IDataEntityProperty p : type.getProperties()) {
            if (p == null) {
                continue;
            }
            final String pk = p.getName();
            if (StringUtils.isBlank(pk)) {
                continue;
            }
            if (pk.endsWith("_id")) {
                continue;
            }
            if (PdsDataSourceConstant.SYSTEM_FIELD_BLACKLIST.contains(pk)) {
                continue;
            }
            final String pn = displayOf(p);
            if (used.add(pk)) {
                // For example, a property "billno" whose display name is "Bill No" becomes "Bill
                // No(billno)" with value "billno".
                list.add(PdsDataSourceEditHelper.toComboItem(pn + "(" + pk + ")", pk));
            }
        }
        return list;
    }

    /** 给定字段名，返回 "name(key)" 友好标题；root property 中找不到时按原键返回 */
    static String keyFieldCaption(final String bizObject, final String key) {
        // A blank key gives "". Every other miss returns the key unchanged, so callers always get
        // something to show. Lookup uses bizObject directly, without the scannable-entity mapping
        // that scanKeyFieldCandidates applies.
        if (StringUtils.isBlank(key)) {
            return "";
        }
        if (StringUtils.isBlank(bizObject)) {
            return key;
        }
        final MainEntityType type = safeGetDataEntityType(bizObject);
        if (type == null) {
            return key;
        }
        for (final IDataEntityProperty p : type.getProperties()) {
            if (p != null && key.equals(p.getName())) {
                return displayOf(p) + "(" + key + ")";
            }
        }
        return key;
    }

    static String displayOf(final IDataEntityProperty p) {
        if (p == null) {
            return "";
        }
        // The "id" property always gets a fixed localized caption, whatever its own display name
        // is.
        if ("id".equals(p.getName())) {
            return ResManager.loadKDString("内码", "PdsScanHelper_5", I18N_MODULE);
        }
        final LocaleString dn = p.getDisplayName();
        final String s = (dn == null) ? null : dn.toString();
        // A missing or blank localized name falls back to the raw property name.
        return StringUtils.isBlank(s) ? p.getName() : s;
    }

    /** 在 root entity 上检查 propertyKey 是否存在 */
    static boolean hasRootProperty(final String bizNumber, final String propKey) {
        if (StringUtils.isBlank(propKey)) {
            return false;
        }
        // An unknown or blank business number gives a null type, which the overload treats as
        // false.
        return hasRootProperty(safeGetDataEntityType(bizNumber), propKey);
    }

    static boolean hasRootProperty(final MainEntityType type, final String propKey) {
        if (type == null || StringUtils.isBlank(propKey)) {
            return false;
        }
        for (final IDataEntityProperty p : type.getProperties()) {
            if (p != null && propKey.equals(p.getName())) {
                return true;
            }
        }
        return false;
    }

    static List<String> listFieldKeys(final String bizObject, final String entryKey) {
        final MainEntityType type = safeGetDataEntityType(bizObject);
        if (type == null) {
            return new ArrayList<>(0);
        }
        // A blank or unknown entry key silently falls back to root properties, so callers cannot
        // tell a missing entry from a root request.
        final EntryType entry = StringUtils.isBlank(entryKey) ? null : findEntry(type, entryKey);
        final Iterable<? extends IDataEntityProperty> props =
                entry == null ? type.getProperties() : entry.getProperties();
        // Names keep their first-seen order and repeats are dropped.
        final Set<String> used = new HashSet<>();
        final List<String> list = new ArrayList<>();
        for (final IDataEntityProperty p : props) {
            if (used.add(p.getName())) {
                list.add(p.getName());
            }
        }
        return list;
    }

    static PdsTargetScanUtils.PdsTarget findTargetByKey(final String bizObj, final String targetKey) {
        if (StringUtils.isBlank(bizObj) || StringUtils.isBlank(targetKey)) {
            return null;
        }
        // Targets are rescanned on every call with no caching, and the first target with an equal
        // key is returned.
        final List<PdsTargetScanUtils.PdsTarget> all =
                PdsTargetScanUtils.scanTargets(bizObj);
        for (PdsTargetScanUtils.PdsTarget t : all) {
            if (targetKey.equals(t.getKey())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Direct 版：与 {@link #findTargetByKey} 相同，但目标列表取自
     * {@link PdsTargetScanUtils#scanTargetsDirect(String)}。
     */
    static PdsTargetScanUtils.PdsTarget findTargetByKeyDirect(final String bizObj, final String targetKey) {
        if (StringUtils.isBlank(bizObj) || StringUtils.isBlank(targetKey)) {
            return null;
        }
        // Same linear first-match search, but over the Direct scan's target list.
        final List<PdsTargetScanUtils.PdsTarget> all =
                PdsTargetScanUtils.scanTargetsDirect(bizObj);
        for (PdsTargetScanUtils.PdsTarget t : all) {
            if (targetKey.equals(t.getKey())) {
                return t;
            }
        }
        return null;
    }

    /**
     * 列出业务对象下可用字段 key（排除以 _id 结尾的键）。
     */
    public static List<String> listAllPropKeys(final String bizObject) {
        if (StringUtils.isBlank(bizObject)) {
            return new ArrayList<>(0);
        }
        //不包含分录表
        final Map<String, String> all = PdsMetadataUtil.getAllProMap(bizObject, true, false);
        if (all == null || all.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Removes "_id" keys in place from the map returned by PdsMetadataUtil. The result follows
        // that map's key iteration order.
        all.entrySet().removeIf(e -> e.getKey().endsWith("_id"));
        return new ArrayList<>(all.keySet());
    }

    /**
     * 按字段路径解析其字段类型代码。
     *
     * <p>在可扫描实体上按 '.' 分段逐级 findProperty，末段属性决定类型：
     * BasedataProp → 8 / Assistant/ComboProp → 9 / Boolean → 7 / DateTime → 5 / Date → 4 /
     * Decimal → 3 / Long → 2 / Integer → 1 / 其他 → 0。</p>
     *
     * @param entityNumber 目标实体编码
     * @param fieldName    字段名 key
     * @return [fieldType 字符串, parityCode] —— parityCode 仅 BasedataProp 时非 null（规范化后的 baseEntityId）；
     * 其他类型为 null；entityNumber / fieldName 为空或取类型失败返回 {null, null} 不抛异常
     */
    public static String[] resolveFieldType(final String entityNumber, final String fieldName) {
        final String[] empty = {null, null};
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldName)) {
            return empty;
        }
        // As in scanKeyFieldCandidates, the scannable-entity mapping is applied before metadata is
        // loaded.
        final String scanBill = PdsTargetScanUtils.resolveScannableEntity(entityNumber);
        final MainEntityType type = safeGetDataEntityType(scanBill);
        if (type == null) {
            return empty;
        }
        return resolveFieldTypeFromType(type, fieldName);
    }

    /**
     * 在给定 {@link EntityType}（主实体或分录）下解析字段类型 —— 递归按 '.' 分段找 property。
     *
     * <p>首段在给定 type 上 findProperty；若 prop 是 {@link EntryProp} 则下钻到同名 {@link EntryType} 继续 resolve（递归）；
     * 若 prop 是 {@link BasedataProp} 则下钻到其 baseEntity 继续 resolve。末段决定类型：
     * Basedata → 8 / Assistant/Combo → 9 / Boolean → 7 / DateTime → 5 / Date → 4 / Decimal → 3 /
     * Long → 2 / Integer → 1 / 其他 → 0。</p>
     *
     * @param type      起点 EntityType（主实体或 EntryType）
     * @param fieldName 字段名（可为 '.' 分隔的路径）
     * @return [fieldType 字符串, parityCode]
     */
    private static String[] resolveFieldTypeFromType(final EntityType type, final String fieldName) {
        final String[] empty = {null, null};
        if (type == null || StringUtils.isBlank(fieldName)) {
            return empty;
        }
        // 按第一个 '.' 拆分为首段与剩余路径
        String root = fieldName;
        // Splits at the first dot: "entryentity.material.number" gives root "entryentity" and
        // remaining "material.number". A leading dot (index 0) is not treated as a split, so the
        // whole string is used as the root.
        int dot = root.indexOf('.');
        String remaining = null;
        if (dot > 0) {
            root = root.substring(0, dot);
            remaining = fieldName.substring(dot + 1);
        }
        final IDataEntityProperty prop;
        try {
            // A lookup exception is treated like an absent property and returns {null, null}.
            prop = type.findProperty(root);
        } catch (final RuntimeException ignored) {
            return empty;
        }
        if (prop == null) {
            return empty;
        }
        // 首段非末段：EntryProp 或 BasedataProp 下钻递归
        if (StringUtils.isNotBlank(remaining)) {
            if (prop instanceof EntryProp) {
                // The entry type is found by the same key on the current type, which only succeeds
                // when that type is a MainEntityType.
                final EntryType entryType = findEntry(type, root);
                if (entryType != null) {
                    return resolveFieldTypeFromType(entryType, remaining);
                }
                return empty;
            }
            if (prop instanceof BasedataProp) {
                // 基础资料下钻到其 baseEntity 实体继续解析
                final String refEntityId = ((BasedataProp) prop).getBaseEntityId();
                // The referenced basedata entity's metadata is loaded and resolution continues
                // there. An unloadable reference gives {null, null}.
                final MainEntityType refType = safeGetDataEntityType(refEntityId);
                if (refType != null) {
                    return resolveFieldTypeFromType(refType, remaining);
                }
                return empty;
            }
            // 中间段既非 Entry 也非 Basedata —— 按 text 处理
            return new String[]{"0", null};
        }
        // 首段即末段：按 prop 类型判定 fieldType
        if (prop instanceof BasedataProp) {
            final String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
            // For example, a basedata field whose base entity id contains "supplier" returns {"8",
            // "bd_supplier"}.
            return new String[]{"8", normalizeBasedataEntityId(baseEntityId)};
        }
        if (prop instanceof AssistantProp || prop instanceof ComboProp) {
            return new String[]{"9", null};
        }
        if (prop instanceof BooleanProp) {
            return new String[]{"7", null};
        }
        if (prop instanceof DateTimeProp) {
            return new String[]{"5", null};
        }
        if (prop instanceof DateProp) {
            return new String[]{"4", null};
        }
        if (prop instanceof DecimalProp) {
            return new String[]{"3", null};
        }
        if (prop instanceof LongProp) {
            return new String[]{"2", null};
        }
        if (prop instanceof IntegerProp) {
            return new String[]{"1", null};
        }
        // 其余类型统一按 text
        return new String[]{"0", null};
    }

    /**
     * 规范化基础资料 entity id：含 {@code supplier} 的 id 统一映射为 {@code bd_supplier}。
     *
     * @param baseEntityId 反射得到的原始 basedataEntityId
     * @return 规范化后 id（含 supplier 则归一为 bd_supplier，其他原样返回）
     */
    static String normalizeBasedataEntityId(final String baseEntityId) {
        // Null or empty input is returned as is.
        if (baseEntityId == null || baseEntityId.isEmpty()) {
            return baseEntityId;
        }
        // The match is a substring test, so "bd_supplier", "xx_supplier_ext" and any other id
        // containing "supplier" all become "bd_supplier".
        if (baseEntityId.contains("supplier")) {
            return "bd_supplier";
        }
        return baseEntityId;
    }

    /**
     * 重新设置 srcattfield 的 ComboItems。
     *
     * <p>无 srcType 传 {@code null} 走空列表。</p>
     */
    static void reloadSrcAttFieldItems(final IFormView view, final MainEntityType srcType, final String entryKey) {
        // A null srcType yields an empty list, which sets the control to no options.
        final List<ComboItem> items = srcType == null ? new ArrayList<>(0)
                : scanAttachmentFields(srcType, entryKey);
        // The items replace the options of the "srcattfield" control on the given view.
        PdsJsonPersistHelper.setControlComboItems(view, "srcattfield", items);
    }

    /**
     * 按字段路径解析其字段展示名。
     *
     * <p>在可扫描实体上按 '.' 分段解析：{@link EntryProp} 下钻到同名 EntryType 递归；
     * {@link BasedataProp} 下钻到其 baseEntity 递归；末段由 {@link #displayOf} 取名
     * （本地化名优先，无本地化名时回退 propertyName）。</p>
     *
     * @param entityNumber 目标单据编码
     * @param fieldName    字段路径（可为顶层字段名或分段路径）
     * @return 字段展示名；入参为空 / 实体取不到 / 任一段不可解 → null
     */
    static String resolveFieldDisplayName(final String entityNumber, final String fieldName) {
        // Mirrors resolveFieldType, but reports every failure as null instead of a {null, null}
        // pair.
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldName)) {
            return null;
        }
        final String scanBill = PdsTargetScanUtils.resolveScannableEntity(entityNumber);
        final MainEntityType type = safeGetDataEntityType(scanBill);
        if (type == null) {
            return null;
        }
        return resolveFieldDisplayNameFromType(type, fieldName);
    }

    /**
     * 在给定 {@link EntityType} 上按字段路径解析展示名（镜像 {@link #resolveFieldTypeFromType} 递归）。
     */
    private static String resolveFieldDisplayNameFromType(final EntityType type, final String fieldName) {
        if (type == null || StringUtils.isBlank(fieldName)) {
            return null;
        }
        final String root;
        final String remaining;
        final int dot = fieldName.indexOf('.');
        // Same first-dot split as the type resolver. A leading dot is not a split point.
        if (dot > 0) {
            root = fieldName.substring(0, dot);
            remaining = fieldName.substring(dot + 1);
        } else {
            root = fieldName;
            remaining = null;
        }
        final IDataEntityProperty prop;
        try {
            prop = type.findProperty(root);
        } catch (final RuntimeException ignored) {
            return null;
        }
        if (prop == null) {
            return null;
        }
        // 首段非末段：下钻到递归
        if (StringUtils.isNotBlank(remaining)) {
            // Entry and basedata drilling follow the same rules as in resolveFieldTypeFromType,
            // returning null where that method returns {null, null}.
            if (prop instanceof EntryProp) {
                final EntryType entryType = findEntry(type, root);
                if (entryType != null) {
                    return resolveFieldDisplayNameFromType(entryType, remaining);
                }
                return null;
            }
            if (prop instanceof BasedataProp) {
                final String refEntityId = ((BasedataProp) prop).getBaseEntityId();
                final MainEntityType refType = safeGetDataEntityType(refEntityId);
                if (refType != null) {
                    return resolveFieldDisplayNameFromType(refType, remaining);
                }
                return null;
            }
            // Unlike the type resolver, which falls back to "0", a middle segment that is neither
            // an entry nor basedata makes the whole path unresolvable.
            return null;
        }
        // 末段：返回 displayOf（本地化名优先 / 无则 propertyName 兜底）
        return displayOf(prop);
    }
}
