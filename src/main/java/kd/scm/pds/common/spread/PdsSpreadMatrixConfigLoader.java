/*
 * Reads pds_spreadconfig records and converts them into PdsSpreadFullConfig objects, either by
 * primary key or by choosing the enabled config for a business object. Both entry points share
 * toConfig, which copies the header flags, every field-mapping row and the optional column
 * grouping. A missing record gives null rather than an empty config.
 */
package kd.scm.pds.common.spread;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 报表配置加载
 */
public class PdsSpreadMatrixConfigLoader {

    private static final String ENTITY = "pds_spreadconfig";

    private PdsSpreadMatrixConfigLoader() {
    }

    /**
     * 按主键加载
     *
     * @return 配置，不存在时为 null
     */
    public static PdsSpreadFullConfig loadById(Object pk) {
        // A key that converts to 0 is treated as absent, so no load is attempted and the result is
        // null.
        long id = PdsCommonUtils.object2Long(pk);
        DynamicObject obj = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        return obj == null ? null : toConfig(obj);
    }

    /**
     * 业务对象启用的配置：项目自己的配置优先，其次通用（无项目）配置
     *
     * @param entityKey 业务对象
     * @param projectObj 项目，可为空
     * @return 配置，没有时为 null
     */
    public static PdsSpreadFullConfig loadByEntity(String entityKey, DynamicObject projectObj) {
        QFilter filter = new QFilter("bizobject", "=", entityKey);
        filter.and("enable", "=", "1");
        DynamicObject general = null;
        // Rows come back ordered by number, so the general config kept is the one with the lowest
        // number. A config for the matching project returns at once and wins over any general
        // config, even one seen earlier.
        for (DynamicObject obj : BusinessDataServiceHelper.load(ENTITY, "id,bizobject,project,enable", filter.toArray(), "number")) {
            Object projectId = obj.getDynamicObject("project") == null ? null : obj.getDynamicObject("project").getPkValue();
            // Only the first general config is remembered, and later general ones are ignored;
            // project configs for other projects are never chosen.
            if (projectId == null && general == null) {
                general = obj;
            } else if (projectId != null && projectObj != null && projectId.equals(projectObj.getPkValue())) {
                return toConfig(obj);
            }
        }
        return general == null ? null : toConfig(general);
    }

    private static PdsSpreadFullConfig toConfig(DynamicObject obj) {
        PdsSpreadFullConfig config = new PdsSpreadFullConfig();
        config.setConfigId(PdsCommonUtils.object2Long(obj.getPkValue()));
        config.setEntityKey(obj.getString("bizobject"));
        // A blank entry key becomes null, which fieldPath reads as having no prefix to strip.
        config.setEntryEntityKey(StringUtils.isBlank(obj.getString("entrykey")) ? null : obj.getString("entrykey"));
        config.setSpreadMode(obj.getBoolean("isspread"));
        config.setLockAll(obj.getBoolean("lockall"));
        config.setWriteBack(obj.getBoolean("writeback"));
        config.setTitle(obj.getString("title"));
        for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
            config.getFieldMappings().add(new PdsSpreadFullConfig.FieldMapping(row.getString("fieldname"),
                    row.getString("alias"), row.getString("role"), row.getString("datatype"),
                    row.getString("basedataentity"), row.getBoolean("buttonedit")));
            // The mapping just added is read back as the last list element so the properties the
            // constructor does not take can be set; this needs getFieldMappings to return the live
            // list.
            PdsSpreadFullConfig.FieldMapping mapping = config.getFieldMappings().get(config.getFieldMappings().size() - 1);
            mapping.setFormula(row.getString("formula"));
            mapping.setLocked(row.getBoolean("locked"));
            mapping.setStyle(row.getString("style"));
        }
        config.setTotalRow(obj.getBoolean("totalrow"));
        // Column grouping is created only when colgroupfield is non-blank; otherwise no display
        // config is set at all.
        if (!StringUtils.isBlank(obj.getString("colgroupfield"))) {
            config.setDisplayConfig(new PdsSpreadMatrixConfig(new PdsSpreadMatrixConfig.ColGroup(
                    obj.getString("colgroupfield"), obj.getString("colgroupcodefield"))));
        }
        return config;
    }
}
