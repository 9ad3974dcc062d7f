/*
 * Static helpers behind the grid editor's actions: writing edited cells back to the parent form on
 * save or submit, exporting the matrix, importing an uploaded file, and reading file bytes from
 * the temporary file cache. Save and submit first make sure the builder holds an array that maps
 * each grid cell to a source row, rebuilding it when it is absent or sized for another column
 * count. They then collect the changes, hand them to the "spread_return" extension plugin through
 * a context, flag scored rows on the parent, optionally invoke the parent's submit, and return
 * data before closing. Export and import build a similar context and delegate to the export
 * handler or the "spread_import" plugin. The class keeps no mutable state of its own; shared state
 * lives in the builder, loader and edit handler passed in.
 */
package kd.scm.pds.formplugin.edit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;
import kd.scm.pds.common.spread.PdsEntryGridDataLoader;
import kd.scm.pds.common.spread.PdsEntryGridEditHandler;
import kd.scm.pds.common.spread.PdsSpreadCellChange;
import kd.scm.pds.common.spread.PdsSpreadExportHandler;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadImportHandler;
import kd.scm.pds.common.spread.PdsSpreadMatrixConfig;
import kd.scm.pds.common.spread.PdsSpreadMatrixDataLoader;
import kd.scm.pds.common.spread.PdsSpreadReturnHandler;

/**
 * PDS 统一 EntryGrid 编辑器 - 操作处理辅助类
 *
 * <p>包括保存/提交、导出、导入、辅助方法等。</p>
 *
 * @see PdsEntryGridEditHandler
 * @see PdsEntryGridBuilder
 */
final class PdsEntryGridActionHelper {

    /**
     * Records mapping-rebuild failures, temp file read errors and a skipped row selection.
     */
    private static final Log log = LogFactory.getLog(PdsEntryGridActionHelper.class);

    /** value 字段 key */
    private static final String FIELD_VALUE = "value";

    /** 禁止实例化 */
    private PdsEntryGridActionHelper() {
    }

    // ==================== 保存 / 提交 ====================

    /**
     * 处理保存/提交操作
     *
     * <p>在执行数据收集前，先确保 matrixToSourceIndexArray 已初始化。
     * 如果未初始化，尝试从原始数据或父页面重新加载数据并构建映射。</p>
     *
     * @param view        当前视图
     * @param config      配置数据
     * @param editHandler 编辑事件处理器
     * @param builder     EntryGrid构建器
     * @param sourceObjs  原始数据行（可为null，为null时fallback从builder或父页面获取）
     * @param isSubmit    是否提交：false=save / true=submit
     */
    static void processAction(IFormView view, PdsSpreadFullConfig config,
                              PdsEntryGridEditHandler editHandler,
                              PdsEntryGridBuilder builder, List<DynamicObject> sourceObjs,
                              boolean isSubmit) {
        // Without a handler no changes can be collected, so the action does nothing and the view
        // stays open.
        if (editHandler == null) {
            return;
        }
        // The config supplies every entity and entry key used below, so nothing can proceed
        // without it.
        if (config == null) {
            return;
        }

        // ====== 防御校验：确保 matrixToSourceIndexArray 已初始化 ======
        // 必须重建成功才能继续，否则终止 save/submit 流程
        try {
            // Must run before changes are collected, because cells are tied back to source rows
            // through the builder's index array; a missing or mis-sized array would point edits at
            // the wrong rows.
            ensureMatrixMapping(builder, config, sourceObjs, view);
        } catch (RuntimeException ex) {
            // The config entity and entry key are logged with the cause; nothing has been written
            // to the parent at this point.
            log.error("processAction: matrix mapping unavailable, abort save/submit; configEntity={}, entryKey={}",
                new Object[]{config.getEntityKey(), config.getEntryEntityKey(), ex});
            // The view stays open and nothing is returned to the parent, so the user can only
            // retry by reopening.
            view.showTipNotification(ResManager.loadKDString("数据回写校验失败，请关闭后重新打开界面再试。", "PdsEntryGridActionHelper_5", "scm-pds-formplugin"));
            return;
        }

        List<PdsSpreadCellChange> changes = editHandler.collectChanges();
        // With no edited cells the view closes at once: the plugin does not run, no scored flags
        // are set and the parent is not submitted, even when isSubmit is true.
        if (changes.isEmpty()) {
            view.close();
            return;
        }

        // May be null; resolveSourceObjs, updateScoredStatus and invokeParentOperation each check
        // for that themselves.
        IFormView parentView = view.getParentView();

        // sourceObjs fallback：不抛异常，无数据时返回 null
        List<DynamicObject> resolved = resolveSourceObjs(sourceObjs, builder, parentView, config);

        // 构建扩展插件上下文
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, config, "spreadap");
        PdsSpreadHelper.setParentView(ctx, parentView);
        PdsSpreadHelper.setEntryEntityKey(ctx, config.getEntryEntityKey());
        // Source rows are placed in the context only when resolution found some; a null result
        // leaves that entry unset.
        if (resolved != null) {
            PdsSpreadHelper.setSourceObjs(ctx, resolved);
        }

        // Capacity 2 because this map carries only the "spreadChanges" entry when it is handed to
        // the plugin.
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("spreadChanges", changes);
        PdsSpreadHelper.setReturnData(ctx, returnData);

        // 执行回填扩展插件
        ExtPluginFactory.executeExtplugin("spread_return", ctx, false,
                PdsSpreadReturnHandler.class.getName());

        // 先更新 scored 字段，再调用父页面的 submit 操作
        updateScoredStatus(parentView, config.getEntryEntityKey());

        // 提交时直接调用父页面操作
        if (isSubmit) {
            // Only submit invokes a parent operation here; a save writes the changes and flags but
            // does not call the parent's save.
            invokeParentOperation(view, parentView, true);
        }

        // 返回结果并关闭
        returnData = PdsSpreadHelper.getReturnData(ctx);
        // Re-read from the context after the plugin has run; when it is null nothing goes to the
        // parent, but the view still closes.
        if (returnData != null) {
            view.returnDataToParent(returnData);
        }

        view.close();
    }

    /**
     * 解析 sourceObjs
     *
     * <p>优先使用传入值；为 null 时依次尝试 builder 内部缓存、
     * 父视图实体行集合；均不可用时返回 null。</p>
     */
    private static List<DynamicObject> resolveSourceObjs(List<DynamicObject> sourceObjs,
                                                          PdsEntryGridBuilder builder,
                                                          IFormView parentView,
                                                          PdsSpreadFullConfig config) {
        // The caller's list wins even when empty; only null triggers the fallbacks.
        if (sourceObjs != null) {
            return sourceObjs;
        }
        if (builder != null) {
            // An empty list from the builder is also returned as is, without consulting the
            // parent.
            List<DynamicObject> fromBuilder = builder.getSourceObjs();
            if (fromBuilder != null) {
                return fromBuilder;
            }
        }
        if (parentView != null) {
            try {
                DynamicObjectCollection rows = parentView.getModel()
                    .getEntryEntity(config.getEntryEntityKey());
                // An empty parent entry yields null rather than an empty list, so callers treat
                // "no rows" and "unreadable" alike.
                if (rows == null || rows.isEmpty()) {
                    return null;
                }
                // Copies the collection's row references into a plain list.
                return new ArrayList<>(rows);
            } catch (Exception ignore) {
                // Any read failure becomes null, and processAction then simply omits source rows
                // from the context.
                return null;
            }
        }
        return null;
    }

    /**
     * 确保 matrixToSourceIndexArray 已初始化
     *
     * <p>如果未初始化或列维度数量不匹配，
     * 尝试从 sourceObjs 或父页面重新构建映射。</p>
     *
     * <p>重建失败时抛出异常，阻止 save/submit 流程。</p>
     */
    private static void ensureMatrixMapping(PdsEntryGridBuilder builder, PdsSpreadFullConfig config,
                                             List<DynamicObject> sourceObjs, IFormView view) {
        if (builder == null || config == null) {
            return;
        }
        LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
        // With no column dimensions there is no matrix to map, so saving goes ahead without a
        // mapping check.
        if (colDimValues == null || colDimValues.isEmpty()) {
            return;
        }

        // 已初始化且 colDimSize 匹配时跳过
        if (builder.getMatrixToSourceIndexArray() != null
            && builder.getMatrixColDimSize() == colDimValues.size()) {
            // The stored array is reused only when its column size equals the current dimension
            // count; one built for 3 columns while 4 are shown forces a rebuild.
            return;
        }

        // 尝试从原始数据重建映射
        List<DynamicObject> resolved = sourceObjs;
        // Same fallback order as resolveSourceObjs, but here every failure throws instead of
        // yielding null.
        if (resolved == null) {
            resolved = builder.getSourceObjs();
        }
        if (resolved == null) {
            IFormView parentView = view.getParentView();
            // Without a parent there is no remaining source, so the save is stopped.
            if (parentView == null) {
                log.error("ensureMatrixMapping: parentView is null, cannot recover sourceObjs; configEntity={}",
                    config.getEntityKey());
                throw new IllegalStateException("ensureMatrixMapping: parentView is null, cannot recover sourceObjs");
            }
            try {
                DynamicObjectCollection rows = parentView.getModel()
                    .getEntryEntity(config.getEntryEntityKey());
                // An empty parent entry leaves resolved null, which the check below turns into an
                // exception.
                if (rows != null && !rows.isEmpty()) {
                    resolved = new ArrayList<>(rows);
                }
            } catch (Exception ex) {
                log.error("ensureMatrixMapping: failed to read parent entry, configEntity={}, entryKey={}",
                    new Object[]{config.getEntityKey(), config.getEntryEntityKey(), ex});
                throw new IllegalStateException("ensureMatrixMapping: failed to read parent entry for matrix mapping", ex);
            }
        }
        // An empty list from the caller or builder also fails here, unlike in resolveSourceObjs.
        if (resolved == null || resolved.isEmpty()) {
            log.error("ensureMatrixMapping: sourceObjs unavailable, cannot rebuild matrix mapping; configEntity={}, entryKey={}",
                config.getEntityKey(), config.getEntryEntityKey());
            throw new IllegalStateException("ensureMatrixMapping: sourceObjs unavailable, cannot rebuild matrix mapping");
        }

        rebuildMatrixToSourceIndex(builder, config, resolved, colDimValues);

        // 校验重建后的映射状态
        int[] rebuilt = builder.getMatrixToSourceIndexArray();
        // The rebuild returns without setting anything when mapping yields no data rows, leaving
        // the old or null array in place; this check turns that case into a failure too.
        if (rebuilt == null || builder.getMatrixColDimSize() != colDimValues.size()) {
            log.error("ensureMatrixMapping: rebuild produced invalid mapping; expectedColDim={}, actualColDim={}",
                colDimValues.size(), builder.getMatrixColDimSize());
            throw new IllegalStateException("ensureMatrixMapping: rebuild produced invalid mapping");
        }
    }

    /**
     * 根据原始数据行重建 matrixToSourceIndexArray
     *
     * <p>核心逻辑：遍历全部 sourceObjs，为每条数据计算行Key，
     * 并记录其 sourceIndex。然后按网格行的 rowKey 分组，
     * 再按 colDimKey 匹配记录。</p>
     */
    private static void rebuildMatrixToSourceIndex(PdsEntryGridBuilder builder,
                                                    PdsSpreadFullConfig config,
                                                    List<DynamicObject> sourceObjs,
                                                    LinkedHashMap<String, String> colDimValues) {
        // All mappings are used to map rows; only the role "1" subset forms the row key.
        List<PdsSpreadFullConfig.FieldMapping> allMappings = config.getFieldMappings();
        // 角色 "1"：行维度
        List<PdsSpreadFullConfig.FieldMapping> rowMappings = config.getFieldMappingsByRole("1");
        String entryEntityKey = config.getEntryEntityKey();

        // 解析维度字段 Key（组名 + 编码优先匹配）
        PdsSpreadMatrixConfig displayConfig = config.getDisplayConfig();
        String colGroupKey = null;
        String colGroupCodeKey = null;
        if (displayConfig != null && displayConfig.getColGroup() != null) {
            colGroupKey = displayConfig.getColGroup().getFieldKey();
            String codeKey = displayConfig.getColGroup().getCodeFieldKey();
            // An empty code field key is passed on as null.
            colGroupCodeKey = (codeKey != null && !codeKey.isEmpty()) ? codeKey : null;
        }

        // 使用共享工具批量映射全部 sourceObjs
        List<Map<String, Object>> dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(
            allMappings, sourceObjs, entryEntityKey);
        // Returning here leaves the builder untouched; ensureMatrixMapping then rejects the
        // missing mapping.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // 第一步：按 rowKey 计数，确定每个唯一行在网格中的位置
        LinkedHashMap<String, Integer> rowKeyToGridRow = new LinkedHashMap<>();

        // 第二步：建立 rowKey→colDimKey→sourceIndex 的映射
        Map<String, Integer> cellToSourceIdx = new LinkedHashMap<>();

        // Width of one grid row in the flat array.
        int colDimSize = colDimValues.size();
        int sourceIndex = 0;

        // Each data row gets a grid row from its row key even when its column dimension cannot be
        // resolved, so such a row may produce a grid row whose cells are all -1. Example with
        // columns A,B: rows (x,A), (x,B), (y,A) give grid rows x→0 and y→1, cells x|A→0, x|B→1,
        // y|A→2.
        for (Map<String, Object> dataRow : dataList) {
            // 构建行Key
            String rowKey = buildRowKey(dataRow, rowMappings);

            // 首次遇到此行 → 在网格中为其分配一个新的行位置
            rowKeyToGridRow.computeIfAbsent(rowKey, k -> rowKeyToGridRow.size());

            // 获取列维度值（维度Key 优先，未匹配时按名称反查）
            String currentColDimValue = resolveColDim(dataRow, colGroupKey, colGroupCodeKey, colDimValues);

            // Rows whose column cannot be matched contribute no cell but still consume a source
            // index.
            if (currentColDimValue != null) {
                String cellKey = rowKey + "|" + currentColDimValue;
                // 只记录第一条（原始行直接映射）
                if (!cellToSourceIdx.containsKey(cellKey)) {
                    // When several rows share the same row key and column, only the first row's
                    // index is kept; later ones are not reachable from the grid.
                    cellToSourceIdx.put(cellKey, sourceIndex);
                }
            }

            // Incremented for every data row, so each index is that row's position in dataList.
            sourceIndex++;
        }

        // 第三步：构建完整的二维映射数组
        int totalGridRows = rowKeyToGridRow.size();
        // Flat row-major layout: totalGridRows × colDimSize cells; in the example above, 2 × 2 =
        // 4.
        int[] matrixToSourceIndexArray = new int[totalGridRows * colDimSize];
        // -1 marks a grid cell with no source row; the example yields [0, 1, 2, -1].
        Arrays.fill(matrixToSourceIndexArray, -1);

        // The LinkedHashMap key order fixes the column order: the ci-th key is column ci.
        String[] colDimArray = colDimValues.keySet().toArray(new String[0]);

        for (Map.Entry<String, Integer> rowEntry : rowKeyToGridRow.entrySet()) {
            // Grid rows follow first-appearance order because computeIfAbsent reads the map's size
            // before inserting, giving 0, 1, 2 in turn.
            int gridRow = rowEntry.getValue();
            String rowKey = rowEntry.getKey();

            for (int ci = 0; ci < colDimSize; ci++) {
                String cellKey = rowKey + "|" + colDimArray[ci];
                Integer idx = cellToSourceIdx.get(cellKey);
                // Cell (gridRow, ci) sits at gridRow*colDimSize+ci; row 1, column 0 with 2 columns
                // lands at index 2.
                matrixToSourceIndexArray[gridRow * colDimSize + ci] = (idx != null) ? idx : -1;
            }
        }

        // 绑定映射数组（使用正确的 colDimSize）
        builder.setMatrixToSourceIndexArray(matrixToSourceIndexArray, colDimSize);
    }

    /**
     * 构建行维度唯一 Key（rowDim1|rowDim2|...|）
     *
     * @param dataRow 数据行 Map
     * @param rowMappings 行维度映射列表
     * @return 行Key字符串
     */
    private static String buildRowKey(Map<String, Object> dataRow, List<PdsSpreadFullConfig.FieldMapping> rowMappings) {
        // Must match how grid rows are keyed, since cell keys join this key with a column key.
        StringBuilder keyBuilder = new StringBuilder();
        for (PdsSpreadFullConfig.FieldMapping rm : rowMappings) {
            Object val = dataRow.get(rm.resolveAlias());
            // Null and empty values both become "" and so collide; values "a" and null give "a||".
            // With no row mappings the key is "" and every row shares one grid row.
            keyBuilder.append(val != null ? val.toString() : "").append("|");
        }
        return keyBuilder.toString();
    }

    /**
     * 从数据行中解析列维度值（规范化组名→维度Key）
     *
     * <p>优先通过维度Key 匹配；未匹配时按名称在列维度列表中反查对应维度Key。</p>
     *
     * @param dataRow     数据行 Map
     * @param colGroupKey 列维度字段 Key
     * @param colGroupCodeKey 列维度编码字段 Key（可为null）
     * @param colDimValues 列维度值映射（key=colDimKey, value=colDimName）
     * @return 规范化的列维度Key，或 null 表示未匹配
     */
    private static String resolveColDim(Map<String, Object> dataRow, String colGroupKey,
                                        String colGroupCodeKey,
                                        LinkedHashMap<String, String> colDimValues) {
        // 优先解析维度Key（编码优先，fallback 到名称字段）
        String dimValue = PdsSpreadHelper.resolveDimKey(dataRow, colGroupKey, colGroupCodeKey);

        // 验证维度Key 是否在列维度列表中
        if (dimValue.isEmpty() || !colDimValues.containsKey(dimValue)) {
            // 未匹配 → 尝试按名称在 colDimValues 中反查对应维度Key
            String nameVal = PdsSpreadHelper.strVal(dataRow.get(colGroupKey));
            // Fallback by display name; the first column whose name matches wins, so duplicate
            // names resolve to the earliest key.
            if (!nameVal.isEmpty()) {
                for (Map.Entry<String, String> dimEntry : colDimValues.entrySet()) {
                    if (nameVal.equals(dimEntry.getValue())) {
                        dimValue = dimEntry.getKey();
                        break;
                    }
                }
            }
        }

        // The name lookup can fail as well; null tells the caller that the row fills no cell.
        if (!dimValue.isEmpty() && colDimValues.containsKey(dimValue)) {
            return dimValue;
        }
        return null;
    }

    // ==================== 评分状态更新 ====================

    /**
     * 更新 scored 字段
     *
     * <p>某行 value 有值 → 该行 scored=true。</p>
     *
     * <p>跳过条件：
     * - 分录为空（无数据行）
     * - entity 不含 {@code scorerscored} 字段（非评分场景）</p>
     *
     * @param parentView     父视图
     * @param entryEntityKey 分录实体 Key
     */
    static void updateScoredStatus(IFormView parentView, String entryEntityKey) {
        // Silently skipped when there is no parent or no entry key.
        if (parentView == null || entryEntityKey == null || entryEntityKey.isEmpty()) {
            return;
        }

        try {
            IDataModel parentModel = parentView.getModel();

            // 检查 entry 是否有行数据，空 entry 无需更新
            DynamicObjectCollection rows = parentModel.getEntryEntity(entryEntityKey);
            // An empty entry has nothing to flag.
            if (rows == null || rows.isEmpty()) {
                return;
            }

            // 检查 entity 是否包含 scorerscored 字段（非评分场景直接跳过）
            if (rows.getDynamicObjectType().getProperties().get("scorerscored") == null) {
                // Entries whose row type lacks a scorerscored property are left alone, so
                // non-scoring forms are untouched.
                return;
            }

            // 仅当 value 有值时设置 scored=true，绝不设为 false
            int entryCount = parentModel.getEntryRowCount(entryEntityKey);
            // Only sets true, so flags set earlier are never cleared; a value of only spaces
            // counts as empty and leaves the row unflagged.
            for (int i = 0; i < entryCount; i++) {
                Object value = parentModel.getValue(FIELD_VALUE, i);
                if (value != null && !value.toString().trim().isEmpty()) {
                    parentModel.setValue("scorerscored", true, i);
                }
            }
        } catch (Exception ignore) {
            // 元数据不完整或字段不存在时静默跳过
        }
    }

    // ==================== 导出 / 导入 ====================

    /**
     * 处理矩阵导出操作
     *
     * <p>数据源优先级：loader 缓存 → builder.sourceObjs 回退。
     * 仅当两者都不可用时才提示"暂无数据可导出"。</p>
     *
     * @param view       当前视图
     * @param config     配置数据
     * @param dataLoader 数据加载器
     * @param builder    EntryGrid构建器
     */
    static void handleExport(IFormView view, PdsSpreadFullConfig config,
                             PdsEntryGridDataLoader dataLoader, PdsEntryGridBuilder builder) {
        // Without config there is nothing to map, and no message is shown.
        if (config == null) {
            return;
        }
        try {
            // 数据源优先级：loader 缓存优先，builder 回退
            List<Map<String, Object>> dataList = resolveExportDataList(config, dataLoader, builder);

            // Shown only when both the loader cache and the builder's source rows give nothing.
            if (dataList == null || dataList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("暂无数据可导出。", "PdsEntryGridActionHelper_0", "scm-pds-formplugin"));
                return;
            }

            // The export handler runs directly rather than through the extension plugin factory,
            // unlike import.
            ExtPluginContext exportCtx = PdsSpreadHelper.createSpreadContext(view, config, "entryentity");
            PdsSpreadHelper.setDataList(exportCtx, dataList);

            PdsSpreadExportHandler exportHandler = new PdsSpreadExportHandler();
            exportHandler.process(exportCtx);
        } catch (Exception e) {
            // Any failure, including one while resolving data, is reduced to a generic tip and is
            // not logged.
            view.showTipNotification(ResManager.loadKDString("导出失败，请联系管理员。", "PdsEntryGridActionHelper_1", "scm-pds-formplugin"));
        }
    }

    /**
     * 解析导出数据源
     *
     * <p>优先 loader 缓存，空时回退 builder.sourceObjs，
     * 由调用方统一判空后提示用户。</p>
     */
    private static List<Map<String, Object>> resolveExportDataList(PdsSpreadFullConfig config,
                                                                     PdsEntryGridDataLoader dataLoader,
                                                                     PdsEntryGridBuilder builder) {
        // 优先：loader 缓存
        List<Map<String, Object>> dataList = dataLoader != null ? dataLoader.getLastLoadedDataList() : null;

        // 回退：loader 空 → 从 builder.sourceObjs 转换
        if (dataList == null || dataList.isEmpty()) {
            // Used only when the loader has no cached rows or an empty list.
            if (builder != null) {
                List<DynamicObject> sourceObjs = builder.getSourceObjs();
                if (sourceObjs != null && !sourceObjs.isEmpty()) {
                    // Maps with the full field mapping list, as the matrix rebuild does.
                    dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(
                        config.getFieldMappings(), sourceObjs, config.getEntryEntityKey());
                }
            }
        }

        return dataList;
    }

    /**
     * 处理导入操作
     *
     * <p>通过 ExtPluginFactory 调用 PdsSpreadImportHandler 执行导入。</p>
     *
     * @param view       当前视图
     * @param config     配置数据
     * @param dataLoader 数据加载器
     * @param builder    EntryGrid构建器
     * @param fileBytes  文件字节数组
     */
    static void handleImport(IFormView view, PdsSpreadFullConfig config,
                             PdsEntryGridDataLoader dataLoader,
                             PdsEntryGridBuilder builder, byte[] fileBytes) {
        // Passes a null handler, so no batch-init guard wraps the import.
        handleImport(view, config, dataLoader, builder, null, fileBytes);
    }

    /**
     * 处理导入操作（带 editHandler 的批量初始化守卫包装版本）
     *
     * <p>导入期间通过 {@code editHandler.beginBatchInit()/endBatchInit()}
     * 包裹导入过程，导入完成后退出批量初始化状态。</p>
     */
    static void handleImport(IFormView view, PdsSpreadFullConfig config,
                             PdsEntryGridDataLoader dataLoader,
                             PdsEntryGridBuilder builder,
                             PdsEntryGridEditHandler editHandler, byte[] fileBytes) {
        // A missing or empty file ends the import with no message to the user.
        if (config == null || fileBytes == null || fileBytes.length == 0) {
            return;
        }

        // 开启批量初始化守卫
        boolean guardActive = (editHandler != null);
        // The guard state is fixed once, so the finally block ends batch init exactly when it was
        // begun.
        if (guardActive) {
            editHandler.beginBatchInit();
        }
        try {
            ExtPluginContext importCtx = PdsSpreadHelper.createSpreadContext(view, config, "entryentity");
            PdsSpreadHelper.setImportFileBytes(importCtx, fileBytes);

            // 传入 builder.colDimValues 供导入列映射使用
            if (builder != null && builder.getColDimValues() != null) {
                // Gives the importer the grid's current column keys and names for matching file
                // columns.
                PdsSpreadHelper.setImportColDimValues(importCtx, builder.getColDimValues());
            }

            ExtPluginFactory.executeExtplugin("spread_import", importCtx, false,
                    PdsSpreadImportHandler.class.getName());

            // 根据导入处理器设置的成功标识判断结果
            if (!importCtx.isSucced()) {
                // A plugin message is shown as a dialog; without one a generic tip is used.
                StringBuilder msg = importCtx.getMessage();
                if (msg != null && msg.length() > 0) {
                    view.showMessage(msg.toString());
                } else {
                    view.showTipNotification(ResManager.loadKDString("导入失败，请联系管理员。", "PdsEntryGridActionHelper_2", "scm-pds-formplugin"));
                }
            } else {
                // Defaults to "0" when the plugin reports no count; a non-String value fails the
                // cast and falls to the generic failure tip below.
                String rowCount = "0";
                if (importCtx.getResultMap() != null) {
                    String val = (String) importCtx.getResultMap().get("updatedRows");
                    if (val != null) {
                        rowCount = val;
                    }
                }
                view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功，共更新%s行数据。", "PdsEntryGridActionHelper_4", "scm-pds-formplugin"), rowCount));
            }
        } catch (Exception e) {
            // Exceptions are not logged; the user sees only the generic failure text.
            view.showTipNotification(ResManager.loadKDString("导入失败，请联系管理员。", "PdsEntryGridActionHelper_2", "scm-pds-formplugin"));
        } finally {
            // 无论成功/失败都要退出批量初始化状态
            if (guardActive) {
                // Runs on every path, so edit events resume even after a failed import.
                editHandler.endBatchInit();
            }
        }
    }

    /**
     * 从 TempFileCache 读取文件字节
     *
     * <p>内部使用 InputStream 缓冲读取。
     * 流由 try-with-resources 确保关闭。</p>
     *
     * @param fileUrl 文件缓存 URL
     * @return 文件字节数组，失败返回 null
     */
    static byte[] readTempFileBytes(String fileUrl) {
        // Null or empty URLs return null without touching the cache.
        if (fileUrl == null || fileUrl.isEmpty()) {
            return null;
        }
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream in = cache.getInputStream(fileUrl)) {
                // A missing cache entry yields null instead of an empty array.
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until read returns -1, appending only the bytes actually
                // read each time.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                return bos.toByteArray();
            }
        } catch (Exception e) {
            // Any cache or stream error is logged with the URL and reported as null, the same as a
            // missing file.
            log.error("readTempFileBytes: read failed from url={}", fileUrl, e);
            return null;
        }
    }

    // ==================== 父页面操作调用 ====================

    /**
     * 调用父页面的保存或提交操作
     *
     * <p>提交前先选中父页面 score_entry 中已评分的行，再执行父页面操作。</p>
     *
     * @param currentView 当前视图
     * @param parentView  父视图
     * @param isSubmit    是否提交：false=save / true=submit
     */
    static void invokeParentOperation(IFormView currentView, IFormView parentView, boolean isSubmit) {
        // Without a parent there is nothing to invoke.
        if (parentView == null) {
            return;
        }

        if (isSubmit) {
            // 提交前将已评分行加入选中集，失败时仅记录日志继续提交
            try {
                // Runs before the submit so the parent operation sees the scored rows as selected.
                selectScoredRows(parentView);
            } catch (Exception e) {
                // Logged at info level only; the submit still proceeds with whatever selection the
                // parent already had.
                log.info("invokeParentOperation: selectScoredRows failed, {}", e.getMessage());
            }
        }

        // processAction only calls this with true, so the "save" branch is reached only from other
        // callers.
        String opKey = isSubmit ? "submit" : "save";
        // The operation runs on the parent view; its resulting UI actions are then sent through
        // the current view.
        parentView.invokeOperation(opKey);
        // 将父页面的界面指令发送到前端
        currentView.sendFormAction(parentView);
    }

    /**
     * 将 score_entry 中带 scored 标记的行设为父页面分录的选中行
     */
    private static void selectScoredRows(IFormView parentView) {
        // Fixed entry key, independent of the config's entry key used by updateScoredStatus.
        String entryKey = "score_entry";
        IDataModel model = parentView.getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        // An empty entry leaves the existing selection unchanged.
        if (rowCount == 0) {
            return;
        }
        List<Integer> scoredIndexList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            // Booleans are used directly; otherwise null, "0" and "false" (trimmed, any case) mean
            // unscored, and anything else, such as "1", means scored.
            Object scored = model.getValue("scorerscored", i);
            // 兼容 Boolean 与字符串形式的取值："0" / "false" 视为未评分
            boolean isScoredRow = (scored instanceof Boolean)
                    ? (Boolean) scored
                    : (scored != null && !"0".equals(scored.toString().trim())
                            && !"false".equalsIgnoreCase(scored.toString().trim()));
            if (isScoredRow) {
                scoredIndexList.add(i);
            }
        }
        // When no row is scored the selection is left as it was rather than cleared.
        if (scoredIndexList.isEmpty()) {
            return;
        }
        int[] scoredRows = new int[scoredIndexList.size()];
        for (int i = 0; i < scoredIndexList.size(); i++) {
            scoredRows[i] = scoredIndexList.get(i);
        }
        EntryGrid grid = parentView.getControl(entryKey);
        // The first scored row becomes the focus row; scored rows 1 and 3 select {1, 3} with focus
        // on 1.
        grid.selectRows(scoredRows, scoredRows[0]);
    }
}
