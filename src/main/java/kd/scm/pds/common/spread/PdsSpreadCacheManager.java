/*
 * Keeps the state a spread report needs across requests and reopens. A map shared across the JVM
 * hands runtime parameters from the opener to the report under a random key. When that entry is
 * gone, three stores let the report rebuild its config, source rows and workbook: recovery seeds
 * in the show parameters, a data-source context in the page cache, and a spread-context snapshot
 * in the page cache. Entry-status helpers keep only rows with status A, either by filtering loaded
 * rows or through a query filter.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 报表运行参数缓存与恢复种子
 */
public class PdsSpreadCacheManager {

    /** 分录状态字段 */
    public static final String ENTRY_STATUS = "entrystatus";
    /** 参与分析的分录状态：正常 */
    public static final String VALID_ENTRY_STATUS = "A";

    /**
     * Shared by all views in the JVM. Entries stay until takeParams removes them; peekParams
     * leaves them in place.
     */
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private PdsSpreadCacheManager() {
    }

    /**
     * 缓存运行参数（含配置、单据等对象）
     *
     * @return 缓存键
     */
    public static String cacheParams(Map<String, Object> runtimeParams) {
        // A random UUID key keeps concurrent opens from overwriting each other's parameters.
        String key = UUID.randomUUID().toString();
        PARAMS.put(key, runtimeParams);
        return key;
    }

    /**
     * 读取缓存的运行参数（不移除）
     *
     * @return 运行参数，键为空或已失效时为 null
     */
    public static Map<String, Object> peekParams(String key) {
        return key == null ? null : PARAMS.get(key);
    }

    /**
     * 写入恢复用的种子参数：缓存丢失时报表据此重新取配置与数据
     */
    public static void writeRecoverySeeds(Map<String, Object> customParams, Map<String, Object> runtimeParams,
            PdsSpreadFullConfig config, IFormView openerView) {
        // Seeds are stored as strings, except the open mode, which is stored as given; the seed
        // getters below read them back. Example: pkIds {101, 102} become "101,102".
        customParams.put("spreadSeedConfigId", String.valueOf(config.getConfigId()));
        customParams.put("spreadSeedTitle", config.getTitle());
        customParams.put("spreadSeedEntityKey", config.getEntityKey());
        customParams.put("spreadSeedOpenMode", runtimeParams.get("openMode"));
        // Anything other than Boolean.TRUE, including a missing entry, is stored as "false".
        customParams.put("spreadSeedPreview", String.valueOf(Boolean.TRUE.equals(runtimeParams.get("previewMode"))));
        Object project = runtimeParams.get("spreadProjectObj");
        if (project instanceof DynamicObject) {
            customParams.put("spreadSeedProjectObjId", String.valueOf(((DynamicObject) project).getPkValue()));
        }
        Object pkIds = runtimeParams.get("pkIds");
        if (pkIds instanceof Object[]) {
            List<String> ids = new ArrayList<>();
            for (Object pk : (Object[]) pkIds) {
                ids.add(String.valueOf(pk));
            }
            customParams.put("spreadSeedPkIds", String.join(",", ids));
        }
        // Only withData opens record the bill, taken from the opener's current data entity, so
        // openerView must not be null then.
        if ("withData".equals(runtimeParams.get("openMode"))) {
            customParams.put("spreadSeedBillId", String.valueOf(openerView.getModel().getDataEntity().getPkValue()));
        }
    }

    /**
     * 分录状态过滤：只取正常状态的分录行
     */
    public static QFilter buildEntryStatusQFilter() {
        return new QFilter("entryentity." + ENTRY_STATUS, "=", VALID_ENTRY_STATUS);
    }

    /**
     * 配置的分录是否有分录状态字段
     */
    public static boolean hasEntryStatusField(PdsSpreadFullConfig config) {
        // Returns false without a metadata lookup when no entry key is configured.
        if (config.getEntryEntityKey() == null) {
            return false;
        }
        // True only when the entity's metadata has this key as an entry property whose row type
        // declares entrystatus.
        Object entry = MetadataServiceHelper.getDataEntityType(config.getEntityKey()).getProperties().get(config.getEntryEntityKey());
        return entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(ENTRY_STATUS) != null;
    }

    /**
     * 只留正常状态的分录行
     */
    public static List<DynamicObject> filterByEntryStatus(List<DynamicObject> rows) {
        // Builds a new list in input order and leaves the input unchanged. Rows with any status
        // other than A, including null, are dropped.
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (VALID_ENTRY_STATUS.equals(row.getString(ENTRY_STATUS))) {
                result.add(row);
            }
        }
        return result;
    }

    /** 页面缓存：数据源上下文 */
    private static final String PAGE_DS_CONTEXT = "spread.dsContext";
    /** 页面缓存：预览 */
    private static final String PAGE_PREVIEW = "spread.previewMode";
    /** 页面缓存：表格模式的上下文 */
    private static final String PAGE_SPREAD_CONTEXT = "spread.context";
    /** 页面缓存：分录状态过滤 */
    private static final String PAGE_ENTRY_FILTER = "spread.entryFilter";

    /**
     * 取出缓存的运行参数（取后移除）
     *
     * @return 运行参数，键为空或已取过时为 null
     */
    public static Map<String, Object> takeParams(String key) {
        // Removal makes the parameters one-shot: a second take, or a peek after it, returns null.
        return key == null ? null : PARAMS.remove(key);
    }

    /**
     * 种子参数中的配置主键
     *
     * @return 主键，没有时为 0
     */
    public static long getSeedConfigId(FormShowParameter param) {
        Object id = param == null ? null : param.getCustomParam("spreadSeedConfigId");
        // A blank or missing id gives 0; a non-numeric value throws NumberFormatException.
        return id == null || id.toString().trim().isEmpty() ? 0L : Long.parseLong(id.toString().trim());
    }

    /** 种子参数中的打开方式：preview、withData、fromList */
    public static String getSeedOpenMode(FormShowParameter param) {
        Object mode = param == null ? null : param.getCustomParam("spreadSeedOpenMode");
        return mode == null ? null : mode.toString();
    }

    /** 种子参数是否为预览 */
    public static boolean isSeedPreview(FormShowParameter param) {
        // String.valueOf turns a missing value into "null", so only the exact string "true"
        // counts.
        return param != null && "true".equals(String.valueOf((Object) param.getCustomParam("spreadSeedPreview")));
    }

    /**
     * 由种子参数重建数据源上下文
     *
     * @return 上下文，没有种子时为 null
     */
    public static DataSourceContext restoreDataSourceContextFromParam(FormShowParameter param) {
        // A positive config id shows that seeds were written; the other fields may still be null.
        if (getSeedConfigId(param) <= 0) {
            return null;
        }
        DataSourceContext ctx = new DataSourceContext();
        ctx.openMode = getSeedOpenMode(param);
        ctx.projectObjId = param.getCustomParam("spreadSeedProjectObjId");
        ctx.pkIds = param.getCustomParam("spreadSeedPkIds");
        ctx.billId = param.getCustomParam("spreadSeedBillId");
        ctx.entityKey = param.getCustomParam("spreadSeedEntityKey");
        return ctx;
    }

    /**
     * 把报表的数据源（打开方式、单据或所选主键、项目）存入页面缓存，切换视图与恢复时据此重新取数；
     * 预览时记下预览标记，后续请求仍为预览
     *
     * @param view 报表界面
     * @param runtimeParams 运行参数，可为空
     * @param config 配置
     */
    public static void persistDataSourceContext(IFormView view, Map<String, Object> runtimeParams, PdsSpreadFullConfig config) {
        // The context starts empty, so billId stays null until it is set below.
        DataSourceContext ctx = new DataSourceContext();
        ctx.entityKey = config.getEntityKey();
        if (runtimeParams != null) {
            ctx.openMode = (String) runtimeParams.get("openMode");
            Object project = runtimeParams.get("spreadProjectObj");
            // Only the project's primary key is kept, as a string.
            ctx.projectObjId = project instanceof DynamicObject ? String.valueOf(((DynamicObject) project).getPkValue()) : null;
            Object pkIds = runtimeParams.get("pkIds");
            if (pkIds instanceof Object[]) {
                List<String> ids = new ArrayList<>();
                for (Object pk : (Object[]) pkIds) {
                    ids.add(String.valueOf(pk));
                }
                ctx.pkIds = String.join(",", ids);
            }
        }
        IFormView parentView = view.getParentView();
        // The bill is read from the parent view only when that view shows the config's entity.
        // Otherwise a withData report falls back to the spreadSeedBillId seed in its own show
        // parameters, which may also be null.
        if ("withData".equals(ctx.openMode) && parentView != null && config.getEntityKey().equals(parentView.getEntityId())) {
            ctx.billId = String.valueOf(parentView.getModel().getDataEntity().getPkValue());
        } else if (ctx.billId == null && "withData".equals(ctx.openMode)) {
            ctx.billId = view.getFormShowParameter().getCustomParam("spreadSeedBillId");
        }
        // Stored as the JSON of toMap. restoreDataSourceContext reads the same keys back, so both
        // must change together.
        view.getPageCache().put(PAGE_DS_CONTEXT, JSON.toJSONString(ctx.toMap()));
        // The preview flag is only ever set here, never cleared, so restoreFromPageCache keeps a
        // page in preview once it has been in preview.
        if (runtimeParams != null && Boolean.TRUE.equals(runtimeParams.get("previewMode"))) {
            view.getPageCache().put(PAGE_PREVIEW, "true");
        }
    }

    /**
     * 页面缓存中的数据源上下文
     *
     * @return 上下文，没有时为 null
     */
    public static DataSourceContext restoreDataSourceContext(IFormView view) {
        String json = view.getPageCache().get(PAGE_DS_CONTEXT);
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject map = JSON.parseObject(json);
        DataSourceContext ctx = new DataSourceContext();
        ctx.openMode = map.getString("openMode");
        ctx.projectObjId = map.getString("projectObjId");
        ctx.pkIds = map.getString("pkIds");
        ctx.billId = map.getString("billId");
        ctx.entityKey = map.getString("entityKey");
        return ctx;
    }

    /**
     * 把表格模式的上下文（配置、分录、单元格映射、回传的工作簿）存入页面缓存
     */
    public static void persistToPageCache(IFormView view, ExtPluginContext ctx) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        // Only the config id and title are stored; restoreFromPageCache reloads the config itself
        // by id.
        snapshot.put("configId", config == null ? null : config.getConfigId());
        snapshot.put("title", config == null ? null : config.getTitle());
        snapshot.put("entryEntityKey", PdsSpreadHelper.getEntryEntityKey(ctx));
        snapshot.put("preview", PdsSpreadHelper.isPreviewMode(ctx));
        PdsSpreadCellMapping cellMapping = PdsSpreadHelper.getCellMapping(ctx);
        snapshot.put("cellMapping", cellMapping == null ? null : cellMapping.toJson());
        snapshot.put("actionJson", PdsSpreadHelper.decodeSpreadJson(PdsSpreadHelper.getSpreadActionJson(ctx)));
        view.getPageCache().put(PAGE_SPREAD_CONTEXT, JSON.toJSONString(snapshot));
    }

    /**
     * 由页面缓存重建表格模式的上下文：配置、分录、预览、父界面、数据源、单元格映射与回传的工作簿
     *
     * @return 上下文，没有缓存或配置已不存在时为 null
     */
    public static ExtPluginContext restoreFromPageCache(IFormView view, String controlKey) {
        String json = view.getPageCache().get(PAGE_SPREAD_CONTEXT);
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject snapshot = JSON.parseObject(json);
        Long configId = snapshot.getLong("configId");
        // A snapshot without an id, or a config that loadById no longer finds, yields null.
        PdsSpreadFullConfig config = configId == null ? null : PdsSpreadMatrixConfigLoader.loadById(configId);
        if (config == null) {
            return null;
        }
        // The cached title replaces the reloaded config's title, so the title shown at open is
        // kept.
        if (snapshot.getString("title") != null) {
            config.setTitle(snapshot.getString("title"));
        }
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, config, controlKey);
        PdsSpreadHelper.setEntryEntityKey(ctx, snapshot.getString("entryEntityKey"));
        // Preview holds if either the snapshot or the separate preview flag says so.
        PdsSpreadHelper.setPreviewMode(ctx, snapshot.getBooleanValue("preview") || "true".equals(view.getPageCache().get(PAGE_PREVIEW)));
        if (view.getParentView() != null) {
            PdsSpreadHelper.setParentView(ctx, view.getParentView());
        }
        DataSourceContext dsCtx = restoreDataSourceContext(view);
        // withData reloads the bill rows, and filters them again by status when the entry-filter
        // flag is set. fromList rebuilds the id filter and loads the rows now. Any other or
        // missing mode sets no source rows.
        if (dsCtx != null && "withData".equals(dsCtx.getOpenMode())) {
            List<DynamicObject> rows = dsCtx.recoverSourceObjs(view, config);
            PdsSpreadHelper.setSourceObjs(ctx, isEntryFilter(view) ? filterByEntryStatus(rows) : rows);
        } else if (dsCtx != null && "fromList".equals(dsCtx.getOpenMode())) {
            QFilter[] qfilters = dsCtx.recoverQFilters(config);
            // Source rows are set alongside the filters, so PdsEntryGridDimResolver.process on
            // this context takes its given-rows branch and does not load again.
            PdsSpreadHelper.setQfilters(ctx, qfilters);
            PdsSpreadHelper.setSourceObjs(ctx, PdsSpreadMatrixDataLoader.loadRows(config, qfilters));
        }
        PdsSpreadHelper.setCellMapping(ctx, PdsSpreadCellMapping.fromJson(snapshot.getString("cellMapping")));
        PdsSpreadHelper.setSpreadActionJson(ctx, snapshot.getString("actionJson"));
        return ctx;
    }

    /**
     * 记下报表是否按分录状态过滤数据源行
     */
    public static void setEntryFilter(IFormView view, boolean entryFilter) {
        view.getPageCache().put(PAGE_ENTRY_FILTER, String.valueOf(entryFilter));
    }

    /** 报表是否按分录状态过滤数据源行 */
    public static boolean isEntryFilter(IFormView view) {
        // A missing flag reads as false.
        return "true".equals(view.getPageCache().get(PAGE_ENTRY_FILTER));
    }

    /**
     * 报表的数据源：打开方式、项目、所选单据主键、打开报表的单据
     */
    public static class DataSourceContext {

        private String openMode;
        private String projectObjId;
        private String pkIds;
        private String billId;
        /**
         * Entity the billId belongs to. recoverSourceObjs uses billId only while this matches the
         * config's entity.
         */
        private String entityKey;

        public String getOpenMode() {
            return openMode;
        }

        public String getProjectObjId() {
            return projectObjId;
        }

        /** 列表所选单据主键，逗号分隔 */
        public String getPkIds() {
            return pkIds;
        }

        /**
         * 单据分录行：打开报表的单据界面仍开着时取界面上的行（含未保存的修改），否则按单据主键重新加载；
         * 实体有分录状态字段时只取正常状态的行
         *
         * @param view 报表界面，可为空
         * @param config 配置（切换视图时为新配置）
         * @return 分录行，取不到时为 null
         */
        public List<DynamicObject> recoverSourceObjs(IFormView view, PdsSpreadFullConfig config) {
            List<DynamicObject> rows = null;
            IFormView parentView = view == null ? null : view.getParentView();
            // Rows are copied into a new list. After a switch to a config of another entity,
            // neither the parent-view path nor the bill-id path applies, and null is returned.
            if (parentView != null && config.getEntityKey().equals(parentView.getEntityId())) {
                rows = new ArrayList<>(parentView.getModel().getEntryEntity(config.getEntryEntityKey()));
            } else if (billId != null && !billId.isEmpty() && config.getEntityKey().equals(entityKey)) {
                // billId must be numeric, or Long.parseLong throws. A bill that loadSingle does
                // not find gives null.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), config.getEntityKey());
                rows = bill == null ? null : new ArrayList<>(bill.getDynamicObjectCollection(config.getEntryEntityKey()));
            }
            if (rows == null) {
                return null;
            }
            return hasEntryStatusField(config) ? filterByEntryStatus(rows) : rows;
        }

        /**
         * 所选单据的过滤条件；实体有分录状态字段时加上分录状态过滤
         *
         * @return 过滤条件，没有所选单据时为 null
         */
        public QFilter[] recoverQFilters(PdsSpreadFullConfig config) {
            if (pkIds == null || pkIds.isEmpty()) {
                return null;
            }
            List<Long> ids = new ArrayList<>();
            // Each comma-separated id is trimmed, so "101, 102" gives [101, 102]. An empty piece,
            // as in "101,,102", throws NumberFormatException.
            for (String id : pkIds.split(",")) {
                ids.add(Long.parseLong(id.trim()));
            }
            QFilter pkFilter = new QFilter("id", "in", ids.toArray());
            return hasEntryStatusField(config) ? new QFilter[] {pkFilter, buildEntryStatusQFilter()} : new QFilter[] {pkFilter};
        }

        private Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("openMode", openMode);
            map.put("projectObjId", projectObjId);
            map.put("pkIds", pkIds);
            map.put("billId", billId);
            map.put("entityKey", entityKey);
            return map;
        }
    }
}
