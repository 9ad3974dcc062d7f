/*
 * Lists what a data source configuration can target on a business object: its entries, the
 * attachment panels on its form layout, and its header fields. A child form is mapped to its
 * parent object through bos_objecttype before scanning. Metadata lookups that throw are turned
 * into null, so a failure gives fewer or no targets instead of an exception. The type codes "1"
 * and "2" are the same targettype values that PdsDataSourceExecutor checks for entries and
 * attachments.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源目标扫描：业务对象的分录、附件面板与表头字段
 */
public final class PdsTargetScanUtils {

    /** 目标类型：单据分录 */
    private static final String TYPE_ENTRY = "1";
    /** 目标类型：单据附件 */
    private static final String TYPE_ATTACH = "2";
    /** 目标类型：单据字段 */
    private static final String TYPE_FIELD = "3";

    /** 标识中含这些片段（小写）的目标不作为数据源目标：模板、流程、日志 */
    public static final String[] ENTRY_BLACKLIST = {"tpl", "template", "flow", "log"};

    private PdsTargetScanUtils() {
    }

    /**
     * 数据源目标：类型（1 分录，2 附件，3 字段）、标识与名称
     */
    public static class PdsTarget {

        private final String type;
        private final String key;
        private final String name;

        public PdsTarget(String type, String key, String name) {
            this.type = type;
            this.key = key;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 子表单（扩展或移动表单）所属的父业务对象
     *
     * @param number 业务对象编码
     * @return 父业务对象编码；没有父业务对象时为 number 本身
     */
    public static String normalizeToParent(String number) {
        // A blank number is returned unchanged without a query.
        if (StringUtils.isBlank(number)) {
            return number;
        }
        DynamicObject objectType = QueryServiceHelper.queryOne("bos_objecttype", "number,parent",
                new QFilter[] {new QFilter("number", "=", number)});
        String parent = objectType == null ? null : objectType.getString("parent");
        // With no bos_objecttype row, or a blank parent, the number itself is returned.
        return StringUtils.isBlank(parent) ? number : parent;
    }

    /**
     * 可扫描字段的实体：业务对象的父业务对象（没有时为自身）
     *
     * @return 实体编码；编码为空或不是业务对象时为 null
     */
    public static String resolveScannableEntity(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        String parent = normalizeToParent(number);
        // The parent is only accepted when bos_objecttype has a row with that number; otherwise
        // null.
        return QueryServiceHelper.exists("bos_objecttype", new QFilter[] {new QFilter("number", "=", parent)})
                ? parent : null;
    }

    /**
     * 按可扫描实体扫描目标
     *
     * @see #resolveScannableEntity(String)
     * @see #scanTargetsDirect(String)
     */
    public static List<PdsTarget> scanTargets(String bizNumber) {
        // An unknown or blank number becomes null here, and scanTargetsDirect then returns an
        // empty list.
        return scanTargetsDirect(resolveScannableEntity(bizNumber));
    }

    /**
     * 扫描业务对象本身的目标：实体的分录，表单的附件面板，实体的表头字段（不含主键、内码字段与系统字段）
     *
     * @return 目标列表，编码为空或取不到元数据时为空列表
     */
    public static List<PdsTarget> scanTargetsDirect(String bizNumber) {
        List<PdsTarget> targets = new ArrayList<>();
        // Missing metadata yields an empty list instead of an exception.
        MainEntityType type = getEntityType(bizNumber);
        if (type == null) {
            return targets;
        }
        // The result order is fixed: entries, then attachment panels, then header fields.
        targets.addAll(scanEntriesFromType(type));
        // A missing form layout only drops the panels; entries and fields are still listed.
        FormMetadata form = readFormMetaByFormCategory(bizNumber);
        if (form != null) {
            targets.addAll(scanAttachPanelsFromForm(form));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName();
            // Entry properties, the primary key, names ending in "_id" and the system fields are
            // skipped; for example "supplier_id" and "creator" never appear.
            if (p instanceof EntryProp || p == type.getPrimaryKey() || key.endsWith("_id")
                    || PdsDataSourceConstant.SYSTEM_FIELD_BLACKLIST.contains(key)) {
                continue;
            }
            targets.add(new PdsTarget(TYPE_FIELD, key, p.getDisplayName().toString()));
        }
        return targets;
    }

    /**
     * 表单布局
     *
     * @return 表单布局；编码为空或没有该表单时为 null
     */
    public static FormMetadata readFormMetaByFormCategory(String formNumber) {
        if (StringUtils.isBlank(formNumber)) {
            return null;
        }
        // Any runtime failure while reading the layout is treated as no layout.
        try {
            return PdsMetadataUtil.getFormMetaData(formNumber);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 表单布局上的附件面板（含容器内的），标识为控件标识，名称为控件标题
     */
    public static List<PdsTarget> scanAttachPanelsFromForm(FormMetadata form) {
        List<PdsTarget> panels = new ArrayList<>();
        collectAttachPanels(form.getItems(), panels);
        return panels;
    }

    /**
     * Recurses through containers at any depth, so panels are collected in layout order.
     */
    private static void collectAttachPanels(List<ControlAp<?>> items, List<PdsTarget> panels) {
        for (ControlAp<?> item : items) {
            if (item instanceof AttachmentPanelAp) {
                String name = item.getName() == null ? null : item.getName().toString();
                // A panel with a blank caption is named by its control key.
                panels.add(new PdsTarget(TYPE_ATTACH, item.getKey(), StringUtils.isBlank(name) ? item.getKey() : name));
            } else if (item instanceof ContainerAp) {
                collectAttachPanels(((ContainerAp<?>) item).getItems(), panels);
            }
        }
    }

    /**
     * 实体的分录，标识为分录标识，名称为分录名称
     */
    public static List<PdsTarget> scanEntriesFromType(MainEntityType type) {
        List<PdsTarget> entries = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType) {
                entries.add(new PdsTarget(TYPE_ENTRY, entity.getName(), ((EntryType) entity).getDisplayName().toString()));
            }
        }
        return entries;
    }

    /**
     * 表单布局取数的实体：有布局的表单取其父业务对象（没有时为自身）的实体
     *
     * @return 实体；没有该表单或取不到实体时为 null
     */
    public static MainEntityType loadEntityTypeFromForm(String number) {
        // The entity is looked up only when the form has a layout, and then on the parent object.
        return readFormMetaByFormCategory(number) == null ? null : getEntityType(normalizeToParent(number));
    }

    /**
     * 实体是否有分录
     */
    public static boolean hasEntryEntities(MainEntityType type) {
        // Stops at the first entry found.
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType) {
                return true;
            }
        }
        return false;
    }

    private static MainEntityType getEntityType(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        try {
            return MetadataServiceHelper.getDataEntityType(number);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
