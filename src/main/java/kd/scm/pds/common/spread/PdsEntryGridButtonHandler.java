/*
 * Lets a user pick a basedata record for an editable grid cell and writes the choice back into
 * that cell. process runs on the button click: it stores the pending cell in the page cache and
 * opens a modal selection list with a close callback. handleClosedCallBack, invoked later by the
 * callback class, reads and clears that cache entry, then sets the _id column if present and the
 * visible cell.
 */
package kd.scm.pds.common.spread;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 分录模式报表的按钮编辑单元格（登记在扩展标识 entrygrid_edit）：点击时打开该列基础资料的选择列表，
 * 关闭回调把选中的资料写入该单元格（名称列与 _id 主键列）
 */
public class PdsEntryGridButtonHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 页面缓存：待回填的单元格，“字段|行号” */
    public static final String PAGE_PENDING = "eg.pendingButtonField";

    /** 关闭回调标识前缀 */
    public static final String CALLBACK_PREFIX = "eg_button_";

    /**
     * 点击按钮编辑单元格：上下文中有按钮字段时处理，其它调用（如字段变化）不处理
     */
    @Override
    public void process(ExtPluginContext ctx) {
        String fieldKey = (String) ctx.getParamMap().get("buttonFieldKey");
        PdsEntryGridBuilder builder = PdsSpreadHelper.getEntryGridBuilder(ctx);
        // A click without buttonFieldKey, a missing builder or an unknown column ends here without
        // effect.
        if (fieldKey == null || builder == null || builder.getColumn(fieldKey) == null) {
            return;
        }
        PdsEntryGridBuilder.GridColumn column = builder.getColumn(fieldKey);
        String baseEntity = column.getMapping().getBaseEntity();
        // Columns without a basedata entity, or locked by the column, lockAll or preview rules,
        // open nothing.
        if (baseEntity == null || baseEntity.trim().isEmpty() || !column.isEditable(builder.getFullConfig(), builder.isPreviewMode())) {
            return;
        }
        Object row = ctx.getParamMap().get("buttonRowIndex");
        IFormView view = ctx.getView();
        // Stored as field|row, e.g. amount_A|3, with the row index turned to text as given.
        view.getPageCache().put(PAGE_PENDING, fieldKey + "|" + row);
        // The callback id is the prefix followed by the field key; the callback class name comes
        // from the context parameters.
        CloseCallBack callBack = new CloseCallBack((String) ctx.getParamMap().get("callbackClass"), CALLBACK_PREFIX + fieldKey);
        OpenFormUtils.openBaseF7Page(view, baseEntity.trim(), ShowType.Modal, null, null, callBack, false);
    }

    /**
     * 选择列表关闭：选中的资料写入待回填的单元格
     *
     * @param view 报表界面
     * @param e 关闭回调事件，返回数据为选中行
     * @param config 配置，可为空
     * @param entryKey 报表分录
     * @return 写入了单元格时为 true
     */
    public static boolean handleClosedCallBack(IFormView view, ClosedCallBackEvent e, PdsSpreadFullConfig config, String entryKey) {
        String pending = view.getPageCache().get(PAGE_PENDING);
        Object returnData = e.getReturnData();
        // Needs a config, a pending cell and a non-empty selection; an empty or missing selection
        // returns false and leaves the pending entry in the cache.
        if (config == null || pending == null || !(returnData instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return false;
        }
        // Removed before parsing and loading, so a later callback finds no pending cell to refill.
        view.getPageCache().remove(PAGE_PENDING);
        String[] parts = pending.split("\\|", 2);
        String fieldKey = parts[0];
        int row = Integer.parseInt(parts[1]);
        PdsSpreadFullConfig.FieldMapping mapping = mappingOf(config, fieldKey);
        if (mapping == null || mapping.getBaseEntity() == null) {
            return false;
        }
        // Only the first selected row is used, and its record is reloaded from the mapping's
        // basedata entity.
        Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
        DynamicObject picked = BusinessDataServiceHelper.loadSingle(pk, mapping.getBaseEntity().trim());
        if (picked == null) {
            return false;
        }
        // Only basedata columns have an _id twin, so its presence on the live row type is checked
        // before writing the primary key.
        if (view.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperty(fieldKey + "_id") != null) {
            view.getModel().setValue(fieldKey + "_id", picked.getPkValue(), row);
        }
        view.getModel().setValue(fieldKey, PdsSpreadHelper.strVal(picked), row);
        return true;
    }

    /** 网格列（别名或 别名_维度键）的字段映射 */
    private static PdsSpreadFullConfig.FieldMapping mappingOf(PdsSpreadFullConfig config, String fieldKey) {
        PdsSpreadFullConfig.FieldMapping found = null;
        for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappings()) {
            String alias = mapping.resolveAlias();
            // Picks the button-edit mapping whose alias equals the field key or is a prefix
            // followed by an underscore, preferring the longest alias; e.g. aliases price and
            // price_tax both match price_tax_A, and price_tax wins.
            if (mapping.hasButtonEdit() && (fieldKey.equals(alias) || fieldKey.startsWith(alias + "_"))
                    && (found == null || alias.length() > found.resolveAlias().length())) {
                found = mapping;
            }
        }
        return found;
    }
}
