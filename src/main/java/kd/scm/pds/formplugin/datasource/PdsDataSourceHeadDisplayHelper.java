/*
 * Copies one entryentity row into the read-only "_head" fields on the form header, or blanks them
 * when there is no row. Each key field (targetkey, mainkey, sourcekey) is a combo whose item list
 * is replaced by a single item for the current value, with its caption taken from targetname or
 * keyFieldCaption. The writes are wrapped in beginInit/endInit, and the whole method ends by
 * refreshing each head control and clearing the data-changed flag.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;

import org.apache.commons.lang3.StringUtils;

/**
 * 主表只读展示块（表头 *_head）同步工具。
 *
 * <p>{@link #sync(IFormView, IDataModel, DynamicObject)}：将<b>当前选中的分录行</b>（或 {@code null}）与表头只读下拉/字段对齐。
 * <ul>
 *   <li>关键字段下拉：仅设置<b>当前键值所对应的唯一下拉项</b>，不注册完整候选列表。</li>
 *   <li>传入 {@code row == null}：上述下拉项清空；普通文本/单据属性字段置空。</li>
 * </ul>
 */
public final class PdsDataSourceHeadDisplayHelper {

    private PdsDataSourceHeadDisplayHelper() {
    }

    /**
     * 从分录行写入表头展示字段；{@code row} 为 {@code null} 时清空展示。
     * 写值在 beginInit/endInit 之间进行，结束后刷新各展示控件并复位数据变更标记。
     *
     * @param view  表单视图
     * @param model 数据模型
     * @param row   与展示绑定的分录实体；{@code null} 表示清空展示
     */
    public static void sync(IFormView view, IDataModel model, DynamicObject row) {
        // Writes made between beginInit and endInit are treated as model initialization rather
        // than user edits.
        model.beginInit();
        try {
            if (row == null) {
                applyHeadCombo(view, model, "targetkey_head", null, null);
                applyHeadCombo(view, model, "mainkey_head", null, null);
                applyHeadCombo(view, model, "sourcekey_head", null, null);
                model.setValue("targetname_head", null);
                model.setValue("targettype_head", null);
                model.setValue("valuetype_head", null);
                model.setValue("srcbizobject_head", null);
                model.setValue("extplugin_head", null);
                model.setValue("orderby_head", null);
                model.setValue("sourceenable_head", null);
                // Returning here still runs the finally block, so the cleared fields are refreshed
                // and the changed flag is reset as well.
                return;
            }
            model.setValue("targetname_head", row.get("targetname"));
            // The targetkey caption is the row's targetname; when that is blank, applyHeadCombo
            // shows the key itself.
            applyHeadCombo(view, model, "targetkey_head", row.getString("targetkey"), row.getString("targetname"));
            model.setValue("targettype_head", row.getString("targettype"));
            model.setValue("valuetype_head", row.getString("valuetype"));
            String mk = row.getString("mainkey");
            DynamicObject dataEntity = model.getDataEntity();
            // The mainkey caption is looked up on the header's business object, while the
            // sourcekey caption uses the row's own srcbizobject number.
            String bizNumber = dataEntity != null ? dataEntity.getString("bizobject.number") : null;
            applyHeadCombo(view, model, "mainkey_head", mk, PdsDataSourceEditHelper.keyFieldCaption(bizNumber, mk));
            String sk = row.getString("sourcekey");
            String srcBizNumber = row.getString("srcbizobject.number");
            applyHeadCombo(view, model, "sourcekey_head", sk, PdsDataSourceEditHelper.keyFieldCaption(srcBizNumber, sk));
            model.setValue("srcbizobject_head", row.getDynamicObject("srcbizobject"));
            model.setValue("extplugin_head", row.getDynamicObject("extplugin"));
            model.setValue("orderby_head", row.getDynamicObject("orderby"));
            model.setValue("sourceenable_head", Boolean.valueOf(row.getBoolean("sourceenable")));
        } finally {
            model.endInit();
            view.updateView("targetname_head");
            view.updateView("targetkey_head");
            view.updateView("targettype_head");
            view.updateView("valuetype_head");
            view.updateView("mainkey_head");
            view.updateView("sourcekey_head");
            view.updateView("srcbizobject_head");
            view.updateView("extplugin_head");
            view.updateView("orderby_head");
            view.updateView("sourceenable_head");
            // The reset comes last, after endInit and the view refreshes, so mirroring a row never
            // leaves the form marked as modified.
            model.setDataChanged(false);
        }
    }

    /**
     * 关键字段表头只读下拉：仅注册<b>当前值对应的唯一下拉项</b>并写入值；
     * 值为空白时清空下拉项与值。caption 为空白时以值作为显示文本。
     */
    private static void applyHeadCombo(IFormView view, IDataModel model, String ctrlKey, String value, String caption) {
        if (view == null || model == null) {
            return;
        }
        // A blank value empties both the item list and the field, leaving no stale item from a
        // previously selected row.
        if (StringUtils.isBlank(value)) {
            PdsDataSourceEditHelper.setControlComboItems(view, ctrlKey, new ArrayList<ComboItem>(0));
            model.setValue(ctrlKey, null);
            return;
        }
        List<ComboItem> one = new ArrayList<ComboItem>(1);
        ComboItem it = new ComboItem();
        it.setValue(value);
        // Example: value "billno" with a blank caption shows "billno" as its text.
        it.setCaption(new LocaleString(StringUtils.isBlank(caption) ? value : caption));
        one.add(it);
        PdsDataSourceEditHelper.setControlComboItems(view, ctrlKey, one);
        model.setValue(ctrlKey, value);
    }
}
