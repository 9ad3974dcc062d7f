/*
 * Rebuilds the entry-grid runtime state for a form: the full config, a PdsEntryGridBuilder and a
 * PdsEntryGridEditHandler. recover tries three config sources in turn: runtime params peeked from
 * PdsSpreadCacheManager under the form's spreadCacheKey, a configId held in the page cache, and a
 * seed config id carried by the show parameter. Each source has its own way to find source rows:
 * the peeked list, the parent view's entry rows, or the seed's data-source context. Configs in
 * spread mode are rejected at every step. Once a config is found, the builder gets its preview
 * flag and query filters, plus column dimensions from the page cache or the dim-resolve SPI, and
 * is then initialised for loading before the edit handler wraps it.
 */
package kd.scm.pds.formplugin.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;
import kd.scm.pds.common.spread.PdsEntryGridDimResolver;
import kd.scm.pds.common.spread.PdsEntryGridEditHandler;
import kd.scm.pds.common.spread.PdsSpreadCacheManager;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadMatrixConfigLoader;

/**
 * 窗口恢复工具类 — 从缓存/上下文中恢复 PdsEntryGrid 运行时状态。
 *
 * <p>按优先级尝试：
 * <ol>
 *   <li>运行时缓存（peek，不消费）</li>
 *   <li>pageCache 中的 configId</li>
 *   <li>种子 key</li>
 * </ol>
 *
 * <p>恢复成功后，若 pageCache 中无列维度信息，且非轻量恢复、非预览模式，则执行 PdsEntryGridDimResolver 获取维度值。</p>
 */
final class PdsEntryGridRecoveryHelper {

    /**
     * Only static members are used, so instances are not needed.
     */
    private PdsEntryGridRecoveryHelper() {
    }

    /**
     * 恢复结果 — 包含恢复后的全量配置、构建器和编辑处理器。
     */
    static class RecoveryResult {
        /**
         * The three fields come from one recovery: editHandler is built over this fullConfig and
         * this builder, so callers should use them together.
         */
        final PdsSpreadFullConfig fullConfig;
        final PdsEntryGridBuilder builder;
        final PdsEntryGridEditHandler editHandler;

        RecoveryResult(PdsSpreadFullConfig fullConfig, PdsEntryGridBuilder builder,
                       PdsEntryGridEditHandler editHandler) {
            this.fullConfig = fullConfig;
            this.builder = builder;
            this.editHandler = editHandler;
        }
    }

    /**
     * 尝试恢复窗口运行时状态。
     *
     * @param view             表单视图
     * @param model            数据模型
     * @param pageKeyEgConfigId pageCache 中 configId 的 key
     * @param lightWeight      是否轻量恢复（不重新解析列维度）
     * @return 恢复结果，恢复失败返回 null
     */
    static RecoveryResult recover(IFormView view, IDataModel model, String pageKeyEgConfigId,
                                   boolean lightWeight) {
        // Any exception here, including a failed config load or a non-numeric configId, makes
        // recover return null, just as when no source yields a config.
        try {
            // 方式1: 尝试从运行时缓存恢复（不消费缓存）
            PdsSpreadFullConfig fullConfig = null;
            List<DynamicObject> sourceObjs = null;
            FormShowParameter param = view.getFormShowParameter();
            // Null when the view has no show parameter, in which case the page cache and seed
            // paths are tried.
            Map<String, Object> peekedParams = peekRuntimeParams(param);
            if (peekedParams != null) {
                fullConfig = (PdsSpreadFullConfig) peekedParams.get("spreadFullConfig");
                // A cached config in spread mode is discarded, so recovery falls through to the
                // page cache. The source rows are taken only when the cached value is a List;
                // otherwise they stay null.
                if (fullConfig != null && !fullConfig.isSpreadMode()) {
                    Object srcObj = peekedParams.get("spreadSourceObjs");
                    sourceObjs = (srcObj instanceof List) ? (List<DynamicObject>) srcObj : null;
                } else {
                    fullConfig = null;
                }
            }

            // 方式2: 尝试从 pageCache 恢复
            if (fullConfig == null) {
                // Source rows are looked up only when a config was found, so a failed page-cache
                // lookup leaves sourceObjs null for the seed path.
                fullConfig = recoverConfigFromPageCache(view, pageKeyEgConfigId);
                if (fullConfig != null) {
                    sourceObjs = recoverSourceObjsFromParent(view, fullConfig);
                }
            }

            // 方式3: 尝试从种子 key 恢复
            if (fullConfig == null) {
                // Last resort: the seed path supplies both the config id and, in withData mode,
                // the source rows.
                fullConfig = recoverConfigFromSeed(param);
                if (fullConfig != null) {
                    sourceObjs = recoverSourceObjsFromSeed(view, param, fullConfig);
                }
            }

            if (fullConfig == null) {
                return null; // 三种方式都失败，返回 null 让调用者处理
            }

            // sourceObjs may still be null here, for example for a lockAll config or a parent with
            // no rows. The builder is created with that null.
            PdsEntryGridBuilder builder = new PdsEntryGridBuilder(fullConfig, sourceObjs);
            // 恢复预览模式标记
            boolean isPreview = (peekedParams != null
                    && Boolean.TRUE.equals(peekedParams.get("previewMode")))
                    || "true".equals(view.getPageCache().get("spread.previewMode"));
            if (isPreview) {
                builder.setPreviewMode(true);
            }
            // 恢复查询过滤条件
            QFilter[] qfilters = null;
            // Filters exist only on the cached-params path. On the page-cache and seed paths
            // qfilters stays null, both for the builder and for the SPI call below.
            if (peekedParams != null) {
                Object qfObj = peekedParams.get("spreadQFilters");
                if (qfObj instanceof QFilter[]) {
                    qfilters = (QFilter[]) qfObj;
                    builder.setQFilters(qfilters);
                }
            }
            // 优先从 pageCache 恢复列维度信息
            PdsColDimCacheHelper.restoreToBuilder(view, builder);
            // 如果 pageCache 也没有，且非轻量恢复且非预览模式，执行 SPI 扩展解析
            if (!lightWeight && builder.getColDimValues() == null && !isPreview) {
                executeDimResolvePlugin(fullConfig, sourceObjs, qfilters, builder);
            }
            // 恢复场景也需要初始化数据加载状态
            builder.initForDataLoading();

            // Built last so the handler gets the fully prepared builder together with the live
            // model and view.
            PdsEntryGridEditHandler editHandler = new PdsEntryGridEditHandler(
                    fullConfig, model, view, builder);
            return new RecoveryResult(fullConfig, builder, editHandler);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Peek 缓存，不消费。
     */
    static Map<String, Object> peekRuntimeParams(FormShowParameter param) {
        // Null here makes recover skip the cached-params path entirely.
        if (param == null) {
            return null;
        }
        String cacheKey = (String) param.getCustomParam("spreadCacheKey");
        return PdsSpreadCacheManager.peekParams(cacheKey);
    }

    /**
     * 从 pageCache 恢复 fullConfig。
     */
    private static PdsSpreadFullConfig recoverConfigFromPageCache(IFormView view,
                                                                   String pageKeyEgConfigId) {
        // The key is chosen by the caller, so this reads whichever page-cache entry the caller
        // stored the config id under.
        String configIdStr = view.getPageCache().get(pageKeyEgConfigId);
        // A missing or empty entry means no config, and recover goes on to the seed path.
        if (configIdStr == null || configIdStr.isEmpty()) {
            return null;
        }
        // Non-numeric text throws NumberFormatException. This is not caught here, so recover's
        // catch returns null without trying the seed path.
        long configId = Long.parseLong(configIdStr);
        PdsSpreadFullConfig config = PdsSpreadMatrixConfigLoader.loadById(configId);
        // Same spread-mode rule as the cached path: a loaded spread-mode config counts as not
        // found.
        return (config != null && !config.isSpreadMode()) ? config : null;
    }

    /**
     * 从种子 key 恢复 fullConfig。
     */
    private static PdsSpreadFullConfig recoverConfigFromSeed(FormShowParameter param) {
        long configId = PdsSpreadCacheManager.getSeedConfigId(param);
        // A seed id of 0 or below, for example 0 when no seed exists, is treated as absent.
        if (configId <= 0) {
            return null;
        }
        PdsSpreadFullConfig config = PdsSpreadMatrixConfigLoader.loadById(configId);
        return (config != null && !config.isSpreadMode()) ? config : null;
    }

    /**
     * 从种子 key 的数据源上下文中恢复 sourceObjs。
     * 通过 PdsSpreadCacheManager.DataSourceContext.recoverSourceObjs() 反查源数据。
     */
    private static List<DynamicObject> recoverSourceObjsFromSeed(IFormView view,
                                                                  FormShowParameter param,
                                                                  PdsSpreadFullConfig fullConfig) {
        if (fullConfig.isLockAll()) {
            return null; // lockall 模式不恢复来源数据
        }
        // Rebuilt from the show parameter; a null context means there are no rows to recover.
        PdsSpreadCacheManager.DataSourceContext dsCtx =
                PdsSpreadCacheManager.restoreDataSourceContextFromParam(param);
        if (dsCtx == null) {
            return null;
        }
        // Only the withData open mode rebuilds rows; every other mode yields null source rows.
        if ("withData".equals(dsCtx.getOpenMode())) {
            return dsCtx.recoverSourceObjs(view, fullConfig);
        }
        return null;
    }

    /**
     * 从父视图的分录恢复 sourceObjs。
     */
    private static List<DynamicObject> recoverSourceObjsFromParent(IFormView view,
                                                                    PdsSpreadFullConfig fullConfig) {
        // lockAll configs get no source rows on this path either, matching the seed path.
        if (fullConfig.isLockAll()) {
            return null;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return null;
        }
        try {
            // Reads the parent model's entry entity named by the config, so the config's entry key
            // must exist on the parent form.
            DynamicObjectCollection rows =
                    parentView.getModel()
                            .getEntryEntity(fullConfig.getEntryEntityKey());
            // An empty entry is returned as null rather than as an empty list, so the builder sees
            // null in both cases.
            if (rows == null || rows.isEmpty()) {
                return null;
            }
            // A new ArrayList, so adding or removing items leaves the parent's collection
            // unchanged. The row objects themselves are the same ones the parent holds.
            return new ArrayList<>(rows);
        } catch (Exception e) {
            // A failure while reading the parent model gives no rows instead of failing recovery.
            return null;
        }
    }

    /**
     * 执行维度解析插件（SPI 扩展点）。
     * 解析列维度，并取回插件预取的行数据。
     */
    static void executeDimResolvePlugin(PdsSpreadFullConfig fullConfig,
                                         List<DynamicObject> sourceObjs,
                                         QFilter[] qfilters,
                                         PdsEntryGridBuilder builder) {
        try {
            // The context carries config, source rows and filters into the "entrygrid_dim_resolve"
            // extension point. Results are read back from the same context after the call.
            ExtPluginContext ctx = new ExtPluginContext();
            PdsSpreadHelper.setFullConfig(ctx, fullConfig);
            PdsSpreadHelper.setSourceObjs(ctx, sourceObjs);
            PdsSpreadHelper.setQfilters(ctx, qfilters);
            ExtPluginFactory.executeExtplugin(
                    "entrygrid_dim_resolve",
                    ctx, false, PdsEntryGridDimResolver.class.getName());
            LinkedHashMap<String, String> colDimValues =
                    PdsSpreadHelper.getColDimValues(ctx);
            LinkedHashMap<String, String> colDetailValues =
                    PdsSpreadHelper.getColDetailValues(ctx);
            // Detail values are passed only together with dimension values and may themselves be
            // null.
            if (colDimValues != null) {
                builder.setPreresolvedDimValues(colDimValues, colDetailValues);
            }
            // 行数据预取结果
            List<Map<String, Object>> cachedData =
                    PdsSpreadHelper.getCachedQueryDataList(ctx);
            // Rows prefetched by the plugin are handed on only when present, so a plugin that sets
            // none leaves the builder's data untouched.
            if (cachedData != null) {
                builder.setCachedQueryDataList(cachedData);
            }
        } catch (Exception e) {
            // 静默忽略，不影响主流程
        }
    }
}
