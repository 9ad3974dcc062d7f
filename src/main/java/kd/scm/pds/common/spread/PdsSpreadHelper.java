/*
 * Stores and reads typed values in the parameter map of an ExtPluginContext under fixed string
 * keys. This is how the report form, grid builder, data loader, edit handler and import/export
 * handlers share the config, data and intermediate results of one action. Each set/get pair uses
 * the same key constant, and getters cast without checks, so a wrong-typed value under a key fails
 * with ClassCastException when read. The class also holds shared helpers: strVal for cell text,
 * isValueChanged for edit detection, resolveDimKey for column dimensions and decodeSpreadJson for
 * workbook payloads.
 */
package kd.scm.pds.common.spread;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 报表扩展插件上下文的存取与小工具：报表、构建器、处理器之间经 ExtPluginContext 的参数传递
 */
public class PdsSpreadHelper {

    private static final Log log = LogFactory.getLog(PdsSpreadHelper.class);

    /**
     * Keys in the context parameter map must stay distinct, because two accessors sharing a key
     * would overwrite each other's values.
     */
    private static final String CONTROL_KEY = "controlKey";
    private static final String FULL_CONFIG = "spreadFullConfig";
    private static final String BUILDER = "entryGridBuilder";
    private static final String CHANGED_ARGS = "propertyChangedArgs";
    private static final String SOURCE_OBJS = "spreadSourceObjs";
    private static final String QFILTERS = "spreadQFilters";
    private static final String PREVIEW = "previewMode";
    private static final String ENTRY_KEY = "entryEntityKey";
    private static final String PARENT_VIEW = "parentView";
    private static final String SWITCH_CONFIG_ID = "switchConfigId";
    private static final String SWITCH_EDIT_REF = "switchEditRef";
    private static final String SWITCH_RESULT = "switchResult";
    private static final String DATA_LOADER = "entryGridDataLoader";
    private static final String EDIT_HANDLER = "entryGridEditHandler";
    private static final String COL_DIM = "colDimValues";
    private static final String COL_DETAIL = "colDetailValues";
    private static final String CACHED_DATA = "cachedQueryDataList";
    private static final String RETURN_DATA = "returnData";
    private static final String DATA_LIST = "dataList";
    private static final String IMPORT_BYTES = "importFileBytes";
    private static final String IMPORT_COL_DIM = "importColDimValues";
    private static final String ACTION_JSON = "spreadActionJson";
    private static final String ACTION_SUBMIT = "spreadActionSubmit";
    private static final String EDITED_CELLS = "editedCells";
    private static final String CELL_MAPPING = "cellMapping";

    private PdsSpreadHelper() {
    }

    /**
     * 报表控件的扩展插件上下文：界面、配置与控件标识
     *
     * @param view 报表界面
     * @param config 配置，可为空
     * @param controlKey 控件标识
     */
    public static ExtPluginContext createSpreadContext(IFormView view, PdsSpreadFullConfig config, String controlKey) {
        // Each call makes a fresh context. The entity ids are set only when a config is given, but
        // the config entry is put even when it is null.
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setView(view);
        if (config != null) {
            ctx.setEntityId(config.getEntityKey());
            ctx.setEntryEntityId(config.getEntryEntityKey());
        }
        ctx.getParamMap().put(CONTROL_KEY, controlKey);
        setFullConfig(ctx, config);
        return ctx;
    }

    public static String getControlKey(ExtPluginContext ctx) {
        // Returns null when no control key was put, e.g. for a context not made by
        // createSpreadContext.
        return (String) ctx.getParamMap().get(CONTROL_KEY);
    }

    public static void setFullConfig(ExtPluginContext ctx, PdsSpreadFullConfig config) {
        ctx.getParamMap().put(FULL_CONFIG, config);
    }

    public static PdsSpreadFullConfig getFullConfig(ExtPluginContext ctx) {
        return (PdsSpreadFullConfig) ctx.getParamMap().get(FULL_CONFIG);
    }

    public static void setEntryGridBuilder(ExtPluginContext ctx, PdsEntryGridBuilder builder) {
        ctx.getParamMap().put(BUILDER, builder);
    }

    public static PdsEntryGridBuilder getEntryGridBuilder(ExtPluginContext ctx) {
        return (PdsEntryGridBuilder) ctx.getParamMap().get(BUILDER);
    }

    public static void setPropertyChangedArgs(ExtPluginContext ctx, PropertyChangedArgs args) {
        ctx.getParamMap().put(CHANGED_ARGS, args);
    }

    public static PropertyChangedArgs getPropertyChangedArgs(ExtPluginContext ctx) {
        return (PropertyChangedArgs) ctx.getParamMap().get(CHANGED_ARGS);
    }

    public static void setSourceObjs(ExtPluginContext ctx, List<DynamicObject> sourceObjs) {
        ctx.getParamMap().put(SOURCE_OBJS, sourceObjs);
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getSourceObjs(ExtPluginContext ctx) {
        // Unchecked cast; element types are not verified until the elements are used.
        return (List<DynamicObject>) ctx.getParamMap().get(SOURCE_OBJS);
    }

    public static void setQfilters(ExtPluginContext ctx, QFilter[] qfilters) {
        ctx.getParamMap().put(QFILTERS, qfilters);
    }

    public static QFilter[] getQfilters(ExtPluginContext ctx) {
        return (QFilter[]) ctx.getParamMap().get(QFILTERS);
    }

    public static void setPreviewMode(ExtPluginContext ctx, boolean preview) {
        ctx.getParamMap().put(PREVIEW, preview);
    }

    public static boolean isPreviewMode(ExtPluginContext ctx) {
        // A missing or non-Boolean value reads as false.
        return Boolean.TRUE.equals(ctx.getParamMap().get(PREVIEW));
    }

    public static void setEntryEntityKey(ExtPluginContext ctx, String entryEntityKey) {
        ctx.getParamMap().put(ENTRY_KEY, entryEntityKey);
    }

    public static String getEntryEntityKey(ExtPluginContext ctx) {
        return (String) ctx.getParamMap().get(ENTRY_KEY);
    }

    public static void setParentView(ExtPluginContext ctx, IFormView parentView) {
        ctx.getParamMap().put(PARENT_VIEW, parentView);
    }

    public static IFormView getParentView(ExtPluginContext ctx) {
        return (IFormView) ctx.getParamMap().get(PARENT_VIEW);
    }

    /** 切换视图的目标配置 */
    public static void setSwitchConfigId(ExtPluginContext ctx, long configId) {
        ctx.getParamMap().put(SWITCH_CONFIG_ID, configId);
    }

    /** 切换视图的目标配置，没有时为 -1 */
    public static long getSwitchConfigId(ExtPluginContext ctx) {
        Object id = ctx.getParamMap().get(SWITCH_CONFIG_ID);
        // setSwitchConfigId boxes the id to Long. Anything else, including an absent entry, reads
        // as -1.
        return id instanceof Long ? (Long) id : -1L;
    }

    /** 切换视图时的报表插件 */
    public static void setSwitchEditRef(ExtPluginContext ctx, Object editRef) {
        ctx.getParamMap().put(SWITCH_EDIT_REF, editRef);
    }

    public static Object getSwitchEditRef(ExtPluginContext ctx) {
        return ctx.getParamMap().get(SWITCH_EDIT_REF);
    }

    public static void setSwitchResult(ExtPluginContext ctx, boolean result) {
        ctx.getParamMap().put(SWITCH_RESULT, result);
    }

    public static void setEntryGridDataLoader(ExtPluginContext ctx, PdsEntryGridDataLoader loader) {
        ctx.getParamMap().put(DATA_LOADER, loader);
    }

    public static PdsEntryGridDataLoader getEntryGridDataLoader(ExtPluginContext ctx) {
        return (PdsEntryGridDataLoader) ctx.getParamMap().get(DATA_LOADER);
    }

    public static void setEntryGridEditHandler(ExtPluginContext ctx, PdsEntryGridEditHandler handler) {
        ctx.getParamMap().put(EDIT_HANDLER, handler);
    }

    public static PdsEntryGridEditHandler getEntryGridEditHandler(ExtPluginContext ctx) {
        return (PdsEntryGridEditHandler) ctx.getParamMap().get(EDIT_HANDLER);
    }

    /** 列维度：维度键 → 显示名称 */
    public static void setColDimValues(ExtPluginContext ctx, LinkedHashMap<String, String> values) {
        ctx.getParamMap().put(COL_DIM, values);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getColDimValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(COL_DIM);
    }

    /** 列维度明细：维度键 → 编码与名称 */
    public static void setColDetailValues(ExtPluginContext ctx, LinkedHashMap<String, String> values) {
        ctx.getParamMap().put(COL_DETAIL, values);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getColDetailValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(COL_DETAIL);
    }

    /** 维度解析时预取的数据行 */
    public static void setCachedQueryDataList(ExtPluginContext ctx, List<Map<String, Object>> dataList) {
        ctx.getParamMap().put(CACHED_DATA, dataList);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getCachedQueryDataList(ExtPluginContext ctx) {
        return (List<Map<String, Object>>) ctx.getParamMap().get(CACHED_DATA);
    }

    /** 返回给打开报表的界面的数据 */
    public static void setReturnData(ExtPluginContext ctx, Map<String, Object> returnData) {
        ctx.getParamMap().put(RETURN_DATA, returnData);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getReturnData(ExtPluginContext ctx) {
        return (Map<String, Object>) ctx.getParamMap().get(RETURN_DATA);
    }

    /** 导出的数据行 */
    public static void setDataList(ExtPluginContext ctx, List<Map<String, Object>> dataList) {
        ctx.getParamMap().put(DATA_LIST, dataList);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataList(ExtPluginContext ctx) {
        return (List<Map<String, Object>>) ctx.getParamMap().get(DATA_LIST);
    }

    public static void setImportFileBytes(ExtPluginContext ctx, byte[] bytes) {
        ctx.getParamMap().put(IMPORT_BYTES, bytes);
    }

    public static byte[] getImportFileBytes(ExtPluginContext ctx) {
        return (byte[]) ctx.getParamMap().get(IMPORT_BYTES);
    }

    public static void setImportColDimValues(ExtPluginContext ctx, LinkedHashMap<String, String> values) {
        ctx.getParamMap().put(IMPORT_COL_DIM, values);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getImportColDimValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(IMPORT_COL_DIM);
    }

    /** 表格控件回传的工作簿（客户端编码） */
    public static void setSpreadActionJson(ExtPluginContext ctx, String json) {
        ctx.getParamMap().put(ACTION_JSON, json);
    }

    public static String getSpreadActionJson(ExtPluginContext ctx) {
        return (String) ctx.getParamMap().get(ACTION_JSON);
    }

    /** 表格模式的保存是否为提交 */
    public static void setSpreadActionSubmit(ExtPluginContext ctx, Boolean submit) {
        ctx.getParamMap().put(ACTION_SUBMIT, submit);
    }

    /**
     * Returns null when never set, unlike isPreviewMode, which defaults to false.
     */
    public static Boolean getSpreadActionSubmit(ExtPluginContext ctx) {
        return (Boolean) ctx.getParamMap().get(ACTION_SUBMIT);
    }

    /** 有变化的单元格："行|列" → 当前值 */
    public static void setEditedCells(ExtPluginContext ctx, Map<String, Object> editedCells) {
        ctx.getParamMap().put(EDITED_CELLS, editedCells);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getEditedCells(ExtPluginContext ctx) {
        return (Map<String, Object>) ctx.getParamMap().get(EDITED_CELLS);
    }

    public static void setCellMapping(ExtPluginContext ctx, PdsSpreadCellMapping mapping) {
        ctx.getParamMap().put(CELL_MAPPING, mapping);
    }

    public static PdsSpreadCellMapping getCellMapping(ExtPluginContext ctx) {
        return (PdsSpreadCellMapping) ctx.getParamMap().get(CELL_MAPPING);
    }

    /**
     * 数据行的维度键：编码字段有值时取编码，否则取名称字段
     *
     * @return 维度键，没有时为空串
     */
    public static String resolveDimKey(Map<String, Object> row, String fieldKey, String codeFieldKey) {
        // A null codeFieldKey skips the code. For example, code C01 with name North gives C01,
        // while an empty or null code gives North.
        String code = codeFieldKey == null ? "" : strVal(row.get(codeFieldKey));
        return !code.isEmpty() ? code : (fieldKey == null ? "" : strVal(row.get(fieldKey)));
    }

    /**
     * 值的文本：空为空串，小数去掉末尾的 0，基础资料取名称
     */
    public static String strVal(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros turns 10.00 into 1E+1, so toPlainString is needed to print 10.
            // Zero of any scale is returned directly as 0.
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // A base data object shows its name when its type has a name property, otherwise its
            // primary key. Both values go through the same rules again, so a BigDecimal key prints
            // without trailing zeros.
            return obj.getDataEntityType().getProperty("name") != null ? strVal(obj.get("name")) : strVal(obj.getPkValue());
        }
        // Other values are trimmed, so " abc " and "abc" give the same cell text.
        return value.toString().trim();
    }

    /**
     * 单元格是否改过：两边都是数字时按数值比较（10 与 10.00 相同），否则按去掉首尾空白的文本比较
     */
    public static boolean isValueChanged(String original, String current) {
        // Null counts as empty text.
        String before = original == null ? "" : original.trim();
        String after = current == null ? "" : current.trim();
        try {
            // A numeric comparison needs both sides to parse as BigDecimal; if either fails,
            // including on empty text, the trimmed strings are compared. For example, 10 vs 10.00
            // is unchanged, empty vs 0 is changed, and "abc" vs " abc" is unchanged.
            return new BigDecimal(before).compareTo(new BigDecimal(after)) != 0;
        } catch (NumberFormatException e) {
            return !before.equals(after);
        }
    }

    /**
     * 客户端回传的工作簿：URL 编码的文本解码为 JSON，已是 JSON 的原样返回
     */
    public static String decodeSpreadJson(String payload) {
        // Text that starts with { after trimming is taken as raw JSON and returned untrimmed.
        // Anything else is URL-decoded as UTF-8, which also turns + into a space.
        if (payload == null || payload.trim().startsWith("{")) {
            return payload;
        }
        try {
            return URLDecoder.decode(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to be
            // thrown.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * 记录平台取值失败后改用兜底方式
     */
    public static void logFrameworkFallback(String where, Exception ex) {
        // Logged at warn level with the stack trace; the caller then carries on with its own
        // fallback.
        log.warn(where + ": fallback after " + ex, ex);
    }
}
