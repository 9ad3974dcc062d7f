/*
 * Helpers for switching a report between configurations. They list the other enabled configs for
 * the report's business object and project, work out which config is current from several sources,
 * parse the id picked in a selection list, and reload the project by id. Config ids are plain
 * longs, and -1 means unknown or nothing selected.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 报表切换视图：可切换的配置、当前配置、选中的配置、项目
 */
public class PdsSpreadViewSwitchUtils {

    /** 项目 */
    public static final String PROJECT_ENTITY = "src_project";

    private PdsSpreadViewSwitchUtils() {
    }

    /**
     * 按主键重新加载项目
     *
     * @return 项目，主键为空或项目不存在时为 null
     */
    public static DynamicObject reloadProjectObj(String projectId) {
        // Blank ids and the literal text null both return null without a query; any other
        // non-numeric text makes parseLong throw.
        if (projectId == null || projectId.trim().isEmpty() || "null".equals(projectId.trim())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(projectId.trim()), PROJECT_ENTITY);
    }

    /**
     * 报表业务对象的其它启用配置（通用的与报表项目的），不含当前配置，按编码排序
     *
     * @param view 报表界面（表头 bizobject 为业务对象，projectid 为项目）
     * @param currentId 当前配置
     */
    public static List<Long> loadSwitchableConfigIds(IFormView view, long currentId) {
        List<Long> ids = new ArrayList<>();
        Object entityKey = view.getModel().getValue("bizobject");
        if (entityKey == null || entityKey.toString().trim().isEmpty()) {
            return ids;
        }
        Object project = view.getModel().getValue("projectid");
        // With no project on the report, projectId is null and its text is null, which no config
        // project id equals, so only general configs qualify.
        Object projectId = project instanceof DynamicObject ? ((DynamicObject) project).getPkValue() : null;
        QFilter filter = new QFilter("bizobject", "=", entityKey.toString()).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("pds_spreadconfig", "id,project.id", filter.toArray(), "number")) {
            long id = row.getLong("id");
            Object configProject = row.get("project.id");
            // A config is general when its project id is null or 0. For example, with report
            // project 101, configs for project 101 and general configs qualify, while configs for
            // project 102 do not.
            boolean forProject = configProject == null || "0".equals(configProject.toString())
                    || configProject.toString().equals(String.valueOf(projectId));
            if (id != currentId && forProject) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 报表当前的配置：分录模式取分录配置，表格模式取上下文的配置，否则取页面缓存
     *
     * @return 配置主键，不知道时为 -1
     */
    public static long getCurrentConfigId(IFormView view, boolean useEntryGrid, PdsSpreadFullConfig entryGridConfig,
            ExtPluginContext extCtx, String pageKeyCurrent, String pageKeyEg) {
        // Sources are tried in order: the entry-grid config, the context config, then the two
        // page-cache keys. The first one found wins.
        if (useEntryGrid && entryGridConfig != null) {
            return entryGridConfig.getConfigId();
        }
        PdsSpreadFullConfig spreadConfig = extCtx == null ? null : PdsSpreadHelper.getFullConfig(extCtx);
        if (spreadConfig != null) {
            return spreadConfig.getConfigId();
        }
        for (String key : new String[] {pageKeyCurrent, pageKeyEg}) {
            String id = view.getPageCache().get(key);
            if (id != null && !id.isEmpty()) {
                return Long.parseLong(id);
            }
        }
        return -1L;
    }

    /**
     * 配置选择列表返回的配置主键
     *
     * @return 主键，没有选中时为 -1
     */
    public static long parseResetViewConfigId(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            // Only the first selected row is used, even when several are selected.
            return Long.parseLong(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue().toString());
        }
        // A plain number is also accepted as a config id.
        if (returnData instanceof Number) {
            return ((Number) returnData).longValue();
        }
        return -1L;
    }
}
