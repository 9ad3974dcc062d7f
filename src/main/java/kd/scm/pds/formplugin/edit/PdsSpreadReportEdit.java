/*
 * Renders a configured report either as a spreadsheet control (spread mode) or as a dynamically
 * built entry grid (EG mode), as chosen by the config's isSpreadMode. The config and data source
 * come from runtime params cached under a key in the form's custom params, or are rebuilt from
 * seed params when that cache yields nothing. loadAndRender then resets all state and runs the
 * render extension point for the chosen mode. The fields holding the builder, config and edit
 * handler can be null when an event arrives, so most handlers first restore them from the
 * PageCache, keyed on the EG config id written during rendering. Save, submit, export, import and
 * view reset are cancelled in beforeDoOperation and handled here through helpers and extension
 * plugins. Dialogs report back through closedCallBack, and the egEditChanging flag blocks
 * reentrant edits and recovery while values are being written.
 */
package kd.scm.pds.formplugin.edit;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;
import kd.scm.pds.common.spread.PdsEntryGridButtonHandler;
import kd.scm.pds.common.spread.PdsEntryGridDataLoader;
import kd.scm.pds.common.spread.PdsEntryGridEditHandler;
import kd.scm.pds.common.spread.PdsEntryGridRenderHandler;
import kd.scm.pds.common.spread.PdsEntryGridStyleApplier;
import kd.scm.pds.common.spread.PdsSpreadCacheManager;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadMatrixConfigLoader;
import kd.scm.pds.common.spread.PdsSpreadRenderHandler;
import kd.scm.pds.common.spread.PdsSpreadViewSwitchUtils;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * Form plugin whose fields hold the current render state; useEntryGridMode decides which of the
 * two paths each event handler follows.
 */
public class PdsSpreadReportEdit extends AbstractFormPlugin {

    /**
     * Key of the spreadsheet control; used as the context key for every createSpreadContext call
     * and to pick this control's events out in customEvent.
     */
    static final String SPREAD_KEY = "spreadap";

    /**
     * Context for spread mode; ensureExtCtx restores it from the PageCache when null, and
     * resetAllState clears it before each render.
     */
    private transient ExtPluginContext extCtx;

    /**
     * Set true by loadCustomControlMetas, renderEntryGrid or a successful recovery; set false by
     * resetAllState and renderSpread.
     */
    private boolean useEntryGridMode;

    /** PageCache 中存储当前 config_id 的 key */
    private static final String PAGE_KEY_EG_CONFIG_ID = "eg_config_id";

    /** PageCache 中存储当前视图的 config_id（无论 ET 还是 EG 模式） */
    private static final String PAGE_KEY_CURRENT_CONFIG_ID = "current_config_id";

    /** PageCache 中存储模式标记 */
    private static final String PAGE_KEY_USE_EG = "eg_mode";

    /**
     * Builds the dynamic entry fields and entity type; null until loadCustomControlMetas,
     * renderEntryGrid or recovery creates it.
     */
    private transient PdsEntryGridBuilder entryGridBuilder;

    /**
     * Set only from the render plugin's context in renderEntryGrid; recovery does not set it, so
     * afterBindData skips styling while it is null.
     */
    private transient PdsEntryGridDataLoader entryGridDataLoader;

    /**
     * Comes from the render plugin's context or from recovery; propertyChanged does nothing in EG
     * mode while it stays null.
     */
    private transient PdsEntryGridEditHandler entryGridEditHandler;

    /**
     * Source objects of the last EG render, handed to save/submit in processEntryGridAction.
     */
    private transient List<DynamicObject> entryGridSourceObjs;

    /** 暂存的复用数据，重建 builder 后注入 */
    private transient List<Map<String, Object>> pendingReuseDataList;

    /**
     * Config of the current EG view; the export and import paths return early while it is null.
     */
    private transient PdsSpreadFullConfig entryGridFullConfig;

    /**
     * Set true by renderEntryGrid so the next afterBindData skips its own visibility switch and
     * refresh; afterBindData resets it to false.
     */
    private transient boolean entryGridRendered;

    /**
     * Reentrancy flag: while true, propertyChanged ignores changes and recovery is skipped, so
     * values written by import, edit plugins or a view switch neither re-enter edit handling nor
     * get replaced by cached state.
     */
    private transient boolean egEditChanging;

    /**
     * Action id of the import dialog's close callback, matched in closedCallBack.
     */
    private static final String CALLBACK_IMPORT = "spreadImportUpload";

    /**
     * Form id of the upload dialog opened modally by showImportDialog.
     */
    private static final String FORM_IMPORT_DIALOG = "pds_fileupload";

    /**
     * Action id of the config picker's close callback, matched in closedCallBack.
     */
    private static final String CALLBACK_RESETVIEW = "resetViewConfigSelect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button listeners depend on the builder's field mappings, so they are added after the
        // base listeners.
        registerButtonFieldListeners();
    }

    /**
     * 为 ButtonEdit 控件注册点击监听器。
     */
    private void registerButtonFieldListeners() {
        // 确保 builder 已恢复
        if (entryGridBuilder == null) {
            recoverEntryGridStateFromCache();
        }

        // Without EG mode and a builder there are no button-edit fields to listen to.
        if (!useEntryGridMode || entryGridBuilder == null) {
            return;
        }

        // The map is keyed by field key; each mapping with a button edit gets a click listener so
        // click() receives its events.
        for (Map.Entry<String, PdsSpreadFullConfig.FieldMapping> entry : entryGridBuilder.getFieldKeyMappingMap()
                .entrySet()) {
            // 跳过虚拟 _id 字段
            if (entry.getKey().endsWith("_id")) {
                continue;
            }
            if (entry.getValue().hasButtonEdit()) {
                addClickListeners(entry.getKey());
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter param = (FormShowParameter) e.getSource();
        // Reads the params through peekRuntimeParams, while afterCreateNewData later reads them
        // with takeParams.
        Map<String, Object> peekedParams = peekRuntimeParams(param);
        PdsSpreadFullConfig fullConfig = peekedParams != null
                ? (PdsSpreadFullConfig) peekedParams.get("spreadFullConfig") : null;
        // No config among the cached params, so the same seed rebuild used by afterCreateNewData
        // is tried.
        if (fullConfig == null) {
            peekedParams = rebuildRuntimeParamsFromSeeds(param);
            fullConfig = peekedParams != null
                    ? (PdsSpreadFullConfig) peekedParams.get("spreadFullConfig") : null;
        }
        // With neither source there is no config, and no custom controls are registered.
        if (fullConfig == null) {
            return;
        }
        // Only EG mode adds controls here; spread mode is rendered later from afterCreateNewData.
        if (!fullConfig.isSpreadMode()) {
            useEntryGridMode = true;
            // A value that is absent or not a List yields null source objects.
            List<DynamicObject> sourceObjs = peekedParams.get("spreadSourceObjs") instanceof List
                    ? (List<DynamicObject>) peekedParams.get("spreadSourceObjs") : null;
            entryGridBuilder = new PdsEntryGridBuilder(fullConfig, sourceObjs);
            // 预览标记和 QFilter 需在 builder.loadCustomControlMetas 之前设置
            boolean isPreview = Boolean.TRUE.equals(peekedParams.get("previewMode"));
            if (isPreview) {
                entryGridBuilder.setPreviewMode(true);
            }
            Object qfObj = peekedParams.get("spreadQFilters");
            // The filters are used only when the stored value really is a QFilter array.
            QFilter[] qfilters = qfObj instanceof QFilter[] ? (QFilter[]) qfObj : null;
            if (qfilters != null) {
                entryGridBuilder.setQFilters(qfilters);
            }
            // 非预览模式下执行维度解析插件，需在 builder.loadCustomControlMetas 之前执行
            if (!isPreview) {
                executeDimResolvePlugin(fullConfig, sourceObjs, qfilters);
            }
            // Runs last, after preview mode, filters and the dimension plugin have been applied to
            // the builder.
            entryGridBuilder.loadCustomControlMetas(e);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // builder 尚未建立时从 PageCache 恢复，否则 entryentity 实体类型无法正确注册
        boolean needRecover = !useEntryGridMode || entryGridBuilder == null;
        if (needRecover) {
            // 非轻量恢复
            recoverEntryGridStateFromCache(false);
        }
        // Without a builder the base entity type is left as the framework built it.
        if (useEntryGridMode && entryGridBuilder != null) {
            entryGridBuilder.getEntityType(e);
        }
    }

    /**
     * Shorthand used by most handlers, passing lightWeight true.
     */
    private void recoverEntryGridStateFromCache() {
        recoverEntryGridStateFromCache(true);
    }

    private void recoverEntryGridStateFromCache(boolean lightWeight) {
        // Skipped while egEditChanging is set, so state written during an edit, import or switch
        // is not overwritten from the PageCache.
        if (egEditChanging) {
            return;
        }
        // Keyed on the EG config id that renderEntryGrid writes and renderSpread removes, so
        // recovery only finds state after an EG render.
        PdsEntryGridRecoveryHelper.RecoveryResult result = PdsEntryGridRecoveryHelper.recover(
                getView(), getModel(), PAGE_KEY_EG_CONFIG_ID, lightWeight);
        // A null result leaves every field as it was, including useEntryGridMode.
        if (result != null) {
            useEntryGridMode = true;
            entryGridFullConfig = result.fullConfig;
            entryGridBuilder = result.builder;
            entryGridEditHandler = result.editHandler;
        }
    }

    private void executeDimResolvePlugin(PdsSpreadFullConfig fullConfig,
                                         List<DynamicObject> sourceObjs, QFilter[] qfilters) {
        // Works on the current entryGridBuilder field, so it must be called after the builder is
        // created.
        PdsEntryGridRecoveryHelper.executeDimResolvePlugin(
                fullConfig, sourceObjs, qfilters, entryGridBuilder);
    }

    private Map<String, Object> peekRuntimeParams(FormShowParameter param) {
        return PdsEntryGridRecoveryHelper.peekRuntimeParams(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        // The key under which the opener cached the runtime params.
        String cacheKey = (String) param.getCustomParam("spreadCacheKey");
        // Null when nothing is cached under the key, including when the key itself is null.
        Map<String, Object> runtimeParams = PdsSpreadCacheManager.takeParams(cacheKey);
        if (runtimeParams == null) {
            // 缓存中取不到运行参数时，从 seed 参数重建
            runtimeParams = rebuildRuntimeParamsFromSeeds(param);
        }
        PdsSpreadFullConfig fullConfig = null;
        if (runtimeParams != null) {
            fullConfig = (PdsSpreadFullConfig) runtimeParams.get("spreadFullConfig");
        }
        // 无运行参数时，使用已恢复的 builder 中的配置
        if (fullConfig == null && entryGridBuilder != null) {
            fullConfig = entryGridBuilder.getFullConfig();
        }
        if (fullConfig == null) {
            return;
        }
        // Source objects and filters are optional; an absent value or one of the wrong type
        // becomes null.
        List<DynamicObject> sourceObjs = runtimeParams != null
                && runtimeParams.get("spreadSourceObjs") instanceof List
                ? (List<DynamicObject>) runtimeParams.get("spreadSourceObjs") : null;
        QFilter[] qfilters = runtimeParams != null
                && runtimeParams.get("spreadQFilters") instanceof QFilter[]
                ? (QFilter[]) runtimeParams.get("spreadQFilters") : null;
        // 设置表单字段
        setFormFieldsFromParams(runtimeParams, fullConfig);
        // 保存数据源上下文到 PageCache，供后续恢复使用
        PdsSpreadCacheManager.persistDataSourceContext(getView(), runtimeParams, fullConfig);
        // loadAndRender picks EG or spread mode from the config and resets all previous state.
        loadAndRender(fullConfig, sourceObjs, qfilters);
    }

    /**
     * <pre>
     * 无法从缓存中获取 runtimeParams 时，从 seed 参数重新构建。
     *
     * 重建内容：
     *   1. seedConfigId → PdsSpreadMatrixConfigLoader.loadById() 重建 PdsSpreadFullConfig
     *   2. spreadSeedTitle → 标题
     *   3. openMode / previewMode
     *   4. spreadSeedProjectObjId → 项目重新加载
     *   5. 数据源上下文 → 根据模式恢复 sourceObjs 或 qfilters
     * </pre>
     */
    private Map<String, Object> rebuildRuntimeParamsFromSeeds(FormShowParameter param) {
        try {
            long configId = PdsSpreadCacheManager.getSeedConfigId(param);
            // A non-positive id means no seed config; null makes callers fall back or stop.
            if (configId <= 0) {
                return null;
            }
            // A config id that no longer loads also gives null rather than a partial map.
            PdsSpreadFullConfig fullConfig = PdsSpreadMatrixConfigLoader.loadById(configId);
            if (fullConfig == null) {
                return null;
            }

            // 从 seed 参数恢复 title
            String seedTitle = (String) param.getCustomParam("spreadSeedTitle");
            // A non-empty seed title overrides the title stored with the config.
            if (seedTitle != null && !seedTitle.isEmpty()) {
                fullConfig.setTitle(seedTitle);
            }

            // Uses the same keys as the cached runtime params, so callers read the rebuilt map and
            // the cached one alike.
            Map<String, Object> rebuilt = new HashMap<>(8);
            rebuilt.put("spreadFullConfig", fullConfig);

            String openMode = PdsSpreadCacheManager.getSeedOpenMode(param);
            if (openMode != null) {
                rebuilt.put("openMode", openMode);
            }
            if (PdsSpreadCacheManager.isSeedPreview(param)) {
                rebuilt.put("previewMode", Boolean.TRUE);
            }

            // 项目重新加载
            String projectObjId = (String) param.getCustomParam("spreadSeedProjectObjId");
            // The project entry is added only when the object reloads.
            DynamicObject projectObj = PdsSpreadViewSwitchUtils.reloadProjectObj(projectObjId);
            if (projectObj != null) {
                rebuilt.put("spreadProjectObj", projectObj);
            }

            // 恢复数据源上下文
            PdsSpreadCacheManager.DataSourceContext dsCtx =
                    PdsSpreadCacheManager.restoreDataSourceContextFromParam(param);
            if (dsCtx != null) {
                // "withData" restores source objects, "fromList" restores filters and primary
                // keys; any other or missing openMode leaves the data source empty.
                if ("withData".equals(openMode)) {
                    // safeGetView turns a failing getView into a null view instead of ending the
                    // rebuild through the catch block.
                    List<DynamicObject> sourceObjs = dsCtx.recoverSourceObjs(safeGetView(), fullConfig);
                    if (sourceObjs != null && !sourceObjs.isEmpty()) {
                        rebuilt.put("spreadSourceObjs", sourceObjs);
                    }
                } else if ("fromList".equals(openMode)) {
                    QFilter[] qfilters = dsCtx.recoverQFilters(fullConfig);
                    // Primary keys are kept only when filters were recovered.
                    if (qfilters != null) {
                        rebuilt.put("spreadQFilters", qfilters);
                        String pkIds = dsCtx.getPkIds();
                        if (pkIds != null && !pkIds.isEmpty()) {
                            // The comma list becomes an array of strings, e.g. "101,102" gives
                            // {"101", "102"}; no trimming is done.
                            Object[] ids = pkIds.split(",");
                            rebuilt.put("pkIds", ids);
                        }
                    }
                }
            }

            return rebuilt;
        } catch (Exception ex) {
            // Any failure is logged and treated like a missing seed.
            PdsSpreadHelper.logFrameworkFallback("rebuildRuntimeParamsFromSeeds", ex);
            return null;
        }
    }

    /**
     * 安全获取 view，getView() 抛出异常时返回 null。
     */
    private IFormView safeGetView() {
        try {
            return getView();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (useEntryGridMode && entryGridBuilder != null) {
            // 未在渲染流程中刷新过时，切换视图可见性并刷新分录
            if (!entryGridRendered) {
                getView().setVisible(false, "flex_spread");
                getView().setVisible(true, "flex_entry");
                getView().updateView("entryentity");
            }
            // Cleared each time, so the next bind that follows no render refreshes the grid again.
            entryGridRendered = false;

            // 重新应用样式、锁定状态和公式计算
            if (entryGridDataLoader != null) {
                // Styling needs the loader's row count and aggregate-row indices, so it runs only
                // when a loader exists.
                PdsEntryGridStyleApplier.applyStyles(getView(), entryGridFullConfig, entryGridBuilder,
                        entryGridDataLoader.getLoadedRowCount());
                PdsEntryGridStyleApplier.applyAggRowStyles(getView(), entryGridBuilder,
                        entryGridDataLoader.getAggRowIndices());

                // 批量初始化：beginBatchInit → applyLockState → evaluateAllFormulas → endBatchInit
                if (entryGridEditHandler != null) {
                    entryGridEditHandler.beginBatchInit();
                }
                // The finally block ends batch init even when locking or formula evaluation
                // throws, so the handler is not left in batch state.
                try {
                    entryGridDataLoader.applyLockState();
                    if (entryGridEditHandler != null) {
                        entryGridEditHandler.evaluateAllFormulas(
                                entryGridDataLoader.getLoadedRowCount(),
                                entryGridDataLoader.getAggRowIndices());
                    }
                } finally {
                    if (entryGridEditHandler != null) {
                        entryGridEditHandler.endBatchInit();
                    }
                }

                // 价格列显隐
                PdsSpreadReportHelper.applyPriceColumnVisibility(
                        getView(), getModel(), entryGridFullConfig, entryGridBuilder);
            }
        } else {
            // In spread mode only the spread context is restored, because the toolbar below
            // depends on it.
            ensureExtCtx();
        }
        // Runs in both modes; the toolbar depends on mode, config, context and whether other
        // configs exist.
        updateToolbarVisibility();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 兜底恢复：builder 未建立但 PageCache 中有 EG 配置时，从 PageCache 恢复状态
        if (!useEntryGridMode && entryGridBuilder == null) {
            // A stored EG config id is the marker that this view was rendered in EG mode.
            Object configId = getView().getPageCache().get(PAGE_KEY_EG_CONFIG_ID);
            if (configId != null) {
                recoverEntryGridStateFromCache();
                // 恢复后补注册动态属性
                if (entryGridBuilder != null) {
                    // Dynamic properties and the collection type are registered on the model
                    // before the builder's beforeBindData runs.
                    entryGridBuilder.ensureDynamicPropsRegistered(getModel());
                    entryGridBuilder.ensureCollectionTypeRegistered(getModel());
                }
            }
        }
        if (useEntryGridMode && entryGridBuilder != null) {
            entryGridBuilder.beforeBindData(getView());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 兜底恢复：builder 可能仍为 null
        if (!useEntryGridMode || entryGridBuilder == null) {
            recoverEntryGridStateFromCache();
        }
        if (useEntryGridMode && entryGridBuilder != null) {
            // Properties are registered before the builder resolves the requested control.
            entryGridBuilder.ensureDynamicPropsRegistered(getModel());
            entryGridBuilder.onGetControl(e, getView(), getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 避免编辑处理中 setValue 再次触发 propertyChanged 导致递归
        if (egEditChanging) {
            return;
        }
        // 兜底恢复：编辑处理器可能尚未建立
        if (entryGridEditHandler == null) {
            recoverEntryGridStateFromCache();
        }
        // Needs both EG mode and an edit handler; spread-mode property changes pass through
        // untouched.
        if (useEntryGridMode && entryGridEditHandler != null) {
            // Set before running the plugin so a setValue inside it does not re-enter this
            // handler; the finally block always clears it.
            egEditChanging = true;
            try {
                // A fresh context per change carries the builder and the change args to the edit
                // plugin.
                ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(
                        getView(), entryGridFullConfig, SPREAD_KEY);
                PdsSpreadHelper.setEntryGridBuilder(ctx, entryGridBuilder);
                PdsSpreadHelper.setPropertyChangedArgs(ctx, e);
                // Runs the entrygrid_edit extension point, naming PdsEntryGridEditHandler's class.
                ExtPluginFactory.executeExtplugin("entrygrid_edit", ctx, true,
                        PdsEntryGridEditHandler.class.getName());
            } finally {
                egEditChanging = false;
            }
        }
    }

    /**
     * <pre>
     * 重置报表所有状态缓存，每次渲染前必须调用。
     * 先删除分录数据，再重置各状态字段和渲染模式。
     * </pre>
     */
    private void resetAllState() {
        // A failed row delete is swallowed so the field reset below still runs.
        try {
            String entryKey = "entryentity";
            int rowCount = getModel().getEntryRowCount(entryKey);
            if (rowCount > 0) {
                // Every row index, e.g. three rows give {0, 1, 2}.
                int[] indices = IntStream.range(0, rowCount).toArray();
                getModel().deleteEntryRows(entryKey, indices);
            }
        } catch (Exception ignored) {
            // 忽略
        }
        // pendingReuseDataList is deliberately left, so the render that follows can still inject
        // it.
        extCtx = null;
        entryGridBuilder = null;
        entryGridDataLoader = null;
        entryGridEditHandler = null;
        entryGridSourceObjs = null;
        entryGridFullConfig = null;
        entryGridRendered = false;
        useEntryGridMode = false;
    }

    private void renderEntryGrid(PdsSpreadFullConfig config, List<DynamicObject> sourceObjs, QFilter[] qfilters) {
        useEntryGridMode = true;
        entryGridFullConfig = config;
        // 切换到分录视图
        getView().setVisible(false, "flex_spread");
        getView().setVisible(true, "flex_entry");
        // 将 EG 标记写入 PageCache，供插件重建后恢复 EG 模式
        getView().getPageCache().put(PAGE_KEY_EG_CONFIG_ID, String.valueOf(config.getConfigId()));
        getView().getPageCache().put(PAGE_KEY_CURRENT_CONFIG_ID, String.valueOf(config.getConfigId()));
        getView().getPageCache().put(PAGE_KEY_USE_EG, "1");
        entryGridSourceObjs = sourceObjs;
        entryGridBuilder = new PdsEntryGridBuilder(config, sourceObjs);
        if (qfilters != null) {
            entryGridBuilder.setQFilters(qfilters);
        }
        // 注入暂存的复用数据
        if (pendingReuseDataList != null && !pendingReuseDataList.isEmpty()) {
            entryGridBuilder.setSeedQueryDataList(pendingReuseDataList);
            // Cleared after injection so the reuse data serves only one render.
            pendingReuseDataList = null;
        }
        // 预览模式标记来自 PageCache
        if (isPreviewFromPageCache()) {
            entryGridBuilder.setPreviewMode(true);
        }
        // Data loading is initialised before properties are registered and the view is bound.
        entryGridBuilder.initForDataLoading();
        // 确保动态属性和集合类型已注册
        entryGridBuilder.ensureDynamicPropsRegistered(getModel());
        entryGridBuilder.ensureCollectionTypeRegistered(getModel());
        // 缓存列维度信息到 PageCache
        PdsColDimCacheHelper.cacheToPageCache(getView(), entryGridBuilder);
        entryGridBuilder.beforeBindData(getView());
        getView().updateView("entryentity");
        // Set before the render plugin as well, so a bind triggered during rendering does not
        // refresh again.
        entryGridRendered = true;

        ExtPluginContext egCtx = PdsSpreadHelper.createSpreadContext(getView(), config, SPREAD_KEY);
        PdsSpreadHelper.setEntryGridBuilder(egCtx, entryGridBuilder);
        PdsSpreadHelper.setSourceObjs(egCtx, sourceObjs);
        PdsSpreadHelper.setQfilters(egCtx, qfilters);
        if (isPreviewFromPageCache()) {
            PdsSpreadHelper.setPreviewMode(egCtx, true);
        }
        // The render plugin leaves the data loader and edit handler in the context, where they are
        // read back below.
        ExtPluginFactory.executeExtplugin("entrygrid_render", egCtx, false, PdsEntryGridRenderHandler.class.getName());

        // Either can be null if the plugin did not supply it; afterBindData and propertyChanged
        // check for that.
        entryGridDataLoader = PdsSpreadHelper.getEntryGridDataLoader(egCtx);
        entryGridEditHandler = PdsSpreadHelper.getEntryGridEditHandler(egCtx);
        // 渲染完成后再次刷新视图
        getView().updateView("entryentity");
        // 标记已渲染，避免 afterBindData 重复刷新
        entryGridRendered = true;

    }

    private void renderSpread(PdsSpreadFullConfig config, List<DynamicObject> sourceObjs, QFilter[] qfilters) {
        useEntryGridMode = false;
        // Removing the EG keys stops later recovery from switching this view back to EG mode.
        getView().getPageCache().remove(PAGE_KEY_EG_CONFIG_ID);
        getView().getPageCache().remove(PAGE_KEY_USE_EG);
        // 清理列维度缓存，避免残留上次分录模式的缓存数据
        getView().getPageCache().remove("eg_col_dim");
        getView().getPageCache().remove("eg_col_detail");
        // The current config id is still stored, so view switching knows which config is shown.
        getView().getPageCache().put(PAGE_KEY_CURRENT_CONFIG_ID, String.valueOf(config.getConfigId()));
        getView().setVisible(true, "flex_spread");
        getView().setVisible(false, "flex_entry");
        // A new context for this render; the fields resetAllState cleared are not reused.
        extCtx = PdsSpreadHelper.createSpreadContext(getView(), config, SPREAD_KEY);
        // 设置分录实体编码
        PdsSpreadHelper.setEntryEntityKey(extCtx, config.getEntryEntityKey());
        if (sourceObjs != null) {
            PdsSpreadHelper.setSourceObjs(extCtx, sourceObjs);
        }
        if (qfilters != null) {
            PdsSpreadHelper.setQfilters(extCtx, qfilters);
        }
        // 设置父视图
        IFormView parentView = getView().getParentView();
        // A parent view is passed only when the form has one.
        if (parentView != null) {
            PdsSpreadHelper.setParentView(extCtx, parentView);
        }
        // 预览模式标记来自 PageCache
        if (isPreviewFromPageCache()) {
            PdsSpreadHelper.setPreviewMode(extCtx, true);
        }
        ExtPluginFactory.executeExtplugin("spread_render", extCtx, false, PdsSpreadRenderHandler.class.getName());
        // Saved so ensureExtCtx and ensureExtCtxForSwitch can restore the context in later
        // requests.
        persistToPageCache();
        // Marks the entry filter when the config has an entry status field.
        markEntryFilter(config);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 兜底恢复：builder/配置可能尚未恢复
        if (!useEntryGridMode || entryGridFullConfig == null) {
            recoverEntryGridStateFromCache();
        }
        // Spread-mode clicks are left to the base plugin only.
        if (!useEntryGridMode || entryGridBuilder == null) {
            return;
        }
        // 分录模式的按钮控件点击，交给编辑扩展插件处理
        Control source = (Control) evt.getSource();
        // A button control's key is the field key of its mapping.
        String fieldKey = source.getKey();
        PdsSpreadFullConfig.FieldMapping fm = entryGridBuilder.getFieldKeyMappingMap().get(fieldKey);
        // Clicks on controls without a button-edit mapping are ignored.
        if (fm == null || !fm.hasButtonEdit()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        // Defaults to row 0 without a selection; otherwise the first selected row, e.g. selection
        // {4, 2} gives 4.
        int rowIndex = 0;
        if (entryGrid != null) {
            int[] selRows = entryGrid.getSelectRows();
            if (selRows != null && selRows.length > 0) {
                rowIndex = selRows[0];
            }
        }
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(getView(), entryGridFullConfig, SPREAD_KEY);
        PdsSpreadHelper.setEntryGridBuilder(ctx, entryGridBuilder);
        // Field key, row index and this class's name reach the edit plugin through the context's
        // param map.
        ctx.getParamMap().put("buttonFieldKey", fieldKey);
        ctx.getParamMap().put("buttonRowIndex", rowIndex);
        ctx.getParamMap().put("callbackClass", this.getClass().getName());
        // No default handler class is named here, unlike the edit call in propertyChanged.
        ExtPluginFactory.executeExtplugin("entrygrid_edit", ctx, false, null);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 兜底恢复：编辑处理器可能尚未建立
        if (entryGridEditHandler == null) {
            recoverEntryGridStateFromCache();
        }
        // The operation key selects the branch; any key not listed proceeds normally.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            // Save and submit are always cancelled here. In spread mode they write back the cells
            // changed in the workbook the spread control sent.
            case "save":
                ensureExtCtx();
                handleSave(args);
                break;
            case "submit":
                ensureExtCtx();
                handleSubmit(args);
                break;
            // Export, import and view reset never run as framework operations; they are cancelled
            // and handled here.
            case "dataexport":
                args.setCancel(true);
                handleEntryGridExport();
                break;
            case "dataimport":
                args.setCancel(true);
                showImportDialog();
                break;
            case "resetview":
                args.setCancel(true);
                handleResetView();
                break;
            default:
                break;
        }
    }

    private void handleSave(BeforeDoOperationEventArgs args) {
        // The framework save is cancelled in both modes; only the mode-specific processing runs.
        args.setCancel(true);
        if (useEntryGridMode) {
            processEntryGridAction(false);
        } else {
            processSpreadAction(false);
        }
    }

    private void handleSubmit(BeforeDoOperationEventArgs args) {
        // Same as save, with the submit flag set to true.
        args.setCancel(true);
        if (useEntryGridMode) {
            processEntryGridAction(true);
        } else {
            processSpreadAction(true);
        }
    }

    /**
     * 表格模式的保存/提交：按表格控件回传的工作簿回写有变化的单元格。
     */
    private void processSpreadAction(boolean isSubmit) {
        // Without a spread context there is nothing to write back and the action silently does
        // nothing.
        if (extCtx != null) {
            PdsSpreadHelper.setSpreadActionSubmit(extCtx, isSubmit);
            ExtPluginFactory.executeExtplugin("spread_action", extCtx, false, PdsSpreadActionProcessor.class.getName());
        }
    }

    /**
     * 表格控件回传编辑后的工作簿：记入上下文并存入 PageCache，保存/提交时据此回写。
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only events from the spreadsheet control are handled; others go to the base plugin only.
        if (SPREAD_KEY.equals(e.getKey())) {
            ensureExtCtx();
            if (extCtx != null) {
                PdsSpreadHelper.setSpreadActionJson(extCtx, e.getEventArgs());
                // The workbook JSON is persisted so a later save in another request still finds it
                // after the context is restored.
                persistToPageCache();
            }
        }
    }

    private void handleEntryGridExport() {
        // Export works only for EG views; spread mode returns here.
        if (!useEntryGridMode || entryGridFullConfig == null) {
            return;
        }
        PdsEntryGridActionHelper.handleExport(getView(), entryGridFullConfig,
                entryGridDataLoader, entryGridBuilder);
    }

    private void showImportDialog() {
        if (!useEntryGridMode) {
            // Only EG mode is recovered here, since the dialog checks the EG config below.
            recoverEntryGridStateFromCache();
        }
        if (!useEntryGridMode || entryGridFullConfig == null) {
            return;
        }
        // A fully locked config does not open the import dialog.
        if (entryGridFullConfig.isLockAll()) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_IMPORT_DIALOG);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog's result comes back through closedCallBack under CALLBACK_IMPORT.
        param.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT));
        getView().showForm(param);
    }

    private void handleEntryGridImport(byte[] fileBytes) {
        if (!useEntryGridMode || entryGridFullConfig == null) {
            return;
        }
        // 导入前确保动态属性/集合类型已注册
        if (entryGridBuilder != null) {
            // Properties are registered first so the import can write the dynamic fields.
            entryGridBuilder.ensureDynamicPropsRegistered(getModel());
            entryGridBuilder.ensureCollectionTypeRegistered(getModel());
        }
        // Values written by the import are kept from going through propertyChanged and the edit
        // plugin; finally always clears the flag.
        egEditChanging = true;
        try {
            PdsEntryGridActionHelper.handleImport(getView(), entryGridFullConfig, entryGridDataLoader,
                    entryGridBuilder, entryGridEditHandler, fileBytes);
        } finally {
            egEditChanging = false;
        }
        // 通知前端刷新视图以显示导入数据
        getView().sendFormAction(getView());
    }

    private void processEntryGridAction(boolean isSubmit) {
        // Source objects of the last EG render go with the action for save or submit.
        PdsEntryGridActionHelper.processAction(getView(), entryGridFullConfig, entryGridEditHandler,
                entryGridBuilder, entryGridSourceObjs, isSubmit);
    }

    private void ensureExtCtx() {
        // An existing context is kept; restoring is only tried when it is null.
        if (extCtx != null) {
            return;
        }
        extCtx = PdsSpreadCacheManager.restoreFromPageCache(getView(), SPREAD_KEY);
    }

    private void updatePageTitle(PdsSpreadFullConfig fullConfig) {
        // A blank title leaves the current caption unchanged.
        if (fullConfig != null && PdsSpreadHelper.isNotBlank(fullConfig.getTitle())) {
            getView().getFormShowParameter().setCaption(fullConfig.getTitle());
        }
    }

    private boolean isPreviewFromPageCache() {
        // Only the exact string "true" counts; a missing value is false.
        return "true".equals(getView().getPageCache().get("spread.previewMode"));
    }

    /**
     * 查询是否存在除当前配置外的其它可切换配置，异常时返回 false。
     */
    private boolean hasOtherConfigs() {
        try {
            // The current config id is passed so the lookup can leave it out of the result.
            return !PdsSpreadViewSwitchUtils.loadSwitchableConfigIds(getView(),
                    getCurrentConfigId()).isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    private void handleResetView() {
        List<Long> configIds = PdsSpreadViewSwitchUtils.loadSwitchableConfigIds(
                getView(), getCurrentConfigId());
        // With no alternatives the picker is not opened.
        if (configIds.isEmpty()) {
            return;
        }
        openResetViewF7(configIds);
    }

    /**
     * 获取当前正在使用的配置 ID。
     * 委托给 PdsSpreadViewSwitchUtils 统一处理。
     */
    private long getCurrentConfigId() {
        return PdsSpreadViewSwitchUtils.getCurrentConfigId(
                getView(), useEntryGridMode, entryGridFullConfig, extCtx,
                PAGE_KEY_CURRENT_CONFIG_ID, PAGE_KEY_EG_CONFIG_ID);
    }

    private void openResetViewF7(List<Long> configIds) {
        // The picker lists only the switchable configs, e.g. ids [3, 7] give id in (3, 7).
        QFilter idFilter = new QFilter("id", "in", configIds.toArray());
        CloseCallBack cb = new CloseCallBack(this, CALLBACK_RESETVIEW);
        OpenFormUtils.openBaseF7Page(getView(), "pds_spreadconfig",
                ShowType.Modal, null, idFilter, cb, false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Close callbacks are routed by action id; unknown ids are ignored.
        if (CALLBACK_RESETVIEW.equals(e.getActionId())) {
            handleResetViewCallback(e);
        } else if (CALLBACK_IMPORT.equals(e.getActionId())) {
            handleImportCallback(e.getReturnData());
        } else if (e.getActionId() != null && e.getActionId().startsWith("eg_button_")) {
            // 确保 builder 已恢复
            if (!useEntryGridMode || entryGridFullConfig == null) {
                recoverEntryGridStateFromCache();
            }
            // 恢复后补注册动态属性
            if (entryGridBuilder != null) {
                entryGridBuilder.ensureDynamicPropsRegistered(getModel());
                entryGridBuilder.ensureCollectionTypeRegistered(getModel());
            }
            // 从 pageCache 恢复 fieldKey + rowIndex（格式："fieldKey|rowIndex"）
            String pendingKey = getView().getPageCache().get("eg.pendingButtonField");
            String fieldKey = null;
            int rowIndex = 0;
            // The split limit of 2 cuts only at the first "|", e.g. "price|3" gives price and row
            // 3, while "a|b|c" gives "a" and an unparseable "b|c".
            if (pendingKey != null && pendingKey.contains("|")) {
                String[] parts = pendingKey.split("\\|", 2);
                fieldKey = parts[0];
                // An unparseable row index falls back to row 0.
                try { rowIndex = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) {}
            }
            // Without a pending field key the callback is ignored.
            if (fieldKey != null) {
                // 先尝试由 src 模块的处理器处理（反射调用），未处理时走通用按钮回调
                boolean handled = invokeSrcScoreCallback(e, fieldKey, rowIndex);
                if (!handled) {
                    PdsEntryGridButtonHandler.handleClosedCallBack(
                            getView(), e,
                            entryGridFullConfig != null ? entryGridFullConfig
                                    : (entryGridBuilder != null ? entryGridBuilder.getFullConfig() : null),
                            "entryentity");
                }
            }
        }
    }

    /**
     * <pre>
     * 反射调用 kd.scm.src.formplugin.SrcScoreEntryEditHandler.handleClosedCallBack，
     * 避免对 src 模块的编译期依赖。
     * 类不存在或调用失败时返回 false。
     * </pre>
     *
     * @return true=已由 src 处理器处理，false=未处理需走通用回调
     */
    private boolean invokeSrcScoreCallback(ClosedCallBackEvent e, String fieldKey, int rowIndex) {
        try {
            Class<?> handlerClass = Class.forName(
                    "kd.scm.src.formplugin.SrcScoreEntryEditHandler");
            // Looked up as a public static method, hence the null target in invoke below.
            Method method = handlerClass.getMethod(
                    "handleClosedCallBack",
                    IFormView.class, ClosedCallBackEvent.class, String.class, int.class);
            // Only Boolean.TRUE counts as handled; null or false sends the caller to the generic
            // callback.
            return Boolean.TRUE.equals(
                    method.invoke(null, getView(), e, fieldKey, rowIndex));
        } catch (ClassNotFoundException ignore) {
            // src 不在运行上下文
            return false;
        } catch (Exception ex) {
            // 方法不存在或调用失败
            return false;
        }
    }

    private void handleImportCallback(Object returnData) {
        // No return data means nothing to import.
        if (returnData == null) {
            return;
        }
        if (!useEntryGridMode || entryGridFullConfig == null) {
            recoverEntryGridStateFromCache();
        }
        // The dialog's return value is read as the uploaded file's URL.
        String fileUrl = returnData.toString();
        byte[] fileBytes = PdsEntryGridActionHelper.readTempFileBytes(fileUrl);
        // Unreadable file bytes end with a tip instead of an import.
        if (fileBytes == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("导入失败，请联系管理员。",
                            "PdsSpreadReportEdit_0", "scm-pds-formplugin", new Object[0]));
            return;
        }
        handleEntryGridImport(fileBytes);
    }

    private void handleResetViewCallback(ClosedCallBackEvent e) {
        long configId = PdsSpreadViewSwitchUtils.parseResetViewConfigId(e.getReturnData());
        // A negative id means no usable selection.
        if (configId < 0) {
            return;
        }
        long currentId = getCurrentConfigId();
        // Choosing the shown config does nothing; a current id of 0 never matches, so any choice
        // switches, e.g. current 0 and chosen 5 switch.
        if (currentId > 0 && currentId == configId) {
            return;
        }
        switchToConfig(configId);
    }

    private void switchToConfig(long configId) {
        // The flag blocks propertyChanged and recovery while the switch handler rebuilds the view;
        // finally always clears it.
        egEditChanging = true;
        try {
            ExtPluginContext ctx = ensureExtCtxForSwitch();
            if (ctx != null) {
                PdsSpreadHelper.setSwitchConfigId(ctx, configId);
                // The plugin itself is placed in the context only for the switch and removed right
                // after.
                PdsSpreadHelper.setSwitchEditRef(ctx, this);
                ExtPluginFactory.executeExtplugin("spread_view_switch", ctx, true,
                        PdsSpreadViewSwitchHandler.class.getName());
                PdsSpreadHelper.setSwitchEditRef(ctx, null);
            }
        } finally {
            egEditChanging = false;
        }
    }

    private ExtPluginContext ensureExtCtxForSwitch() {
        if (extCtx != null) {
            return extCtx;
        }
        extCtx = PdsSpreadCacheManager.restoreFromPageCache(getView(), SPREAD_KEY);
        if (extCtx != null) {
            return extCtx;
        }
        // A last-resort context with no config, not stored in extCtx.
        return PdsSpreadHelper.createSpreadContext(getView(), null, SPREAD_KEY);
    }

    // ===== Package-private accessors =====

    List<Map<String, Object>> peekLastLoadedDataList() {
        // Null until a render plugin has supplied a data loader.
        return entryGridDataLoader != null ? entryGridDataLoader.getLastLoadedDataList() : null;
    }

    void setPendingReuseDataList(List<Map<String, Object>> dataList) {
        // Picked up once by the next renderEntryGrid.
        this.pendingReuseDataList = dataList;
    }

    PdsSpreadFullConfig getEntryGridFullConfig() {
        return entryGridFullConfig;
    }

    PdsEntryGridEditHandler getEntryGridEditHandler() {
        return entryGridEditHandler;
    }

    void loadAndRender(PdsSpreadFullConfig config, List<DynamicObject> sourceObjs, QFilter[] qfilters) {
        // Mode is read before resetAllState, which clears every field that could otherwise carry
        // over from the previous view.
        boolean isEG = !config.isSpreadMode();
        resetAllState();
        if (isEG) {
            renderEntryGrid(config, sourceObjs, qfilters);
        } else {
            renderSpread(config, sourceObjs, qfilters);
        }
        updatePageTitle(config);
        updateToolbarVisibility();
    }

    void setFormFieldsFromParams(Map<String, Object> runtimeParams, PdsSpreadFullConfig fullConfig) {
        // Passes the current entryGridSourceObjs field, not the source objects of the params.
        PdsSpreadReportHelper.setFormFieldsFromParams(
                getModel(), runtimeParams, fullConfig, entryGridSourceObjs);
    }

    void updateToolbarVisibility() {
        // hasOtherConfigs is queried on every call, so each toolbar update does a config lookup.
        PdsSpreadReportHelper.updateToolbarVisibility(getView(), useEntryGridMode,
                entryGridFullConfig, extCtx, hasOtherConfigs());
    }

    void persistToPageCache() {
        // Nothing is stored without a spread context.
        if (extCtx == null) {
            return;
        }
        PdsSpreadCacheManager.persistToPageCache(getView(), extCtx);
    }

    void markEntryFilter(PdsSpreadFullConfig config) {
        // The entry filter is only ever turned on here, when the config has an entry status field.
        if (config != null && PdsSpreadReportCall.hasEntryStatusField(config)) {
            PdsSpreadCacheManager.setEntryFilter(getView(), true);
        }
    }

    ExtPluginContext getExtCtx() {
        return extCtx;
    }

    boolean isUseEntryGridMode() {
        return useEntryGridMode;
    }
}
