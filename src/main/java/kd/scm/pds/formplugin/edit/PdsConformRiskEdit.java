/*
 * Runs the conformance check for the bill shown in this form and controls the risk approval button
 * "riskap". The button is hidden when the form is opened from a parent view. Clicking
 * "viewconform" runs the check under the fixed key "conformcheck" and shows its result. Before any
 * operation whose key is a valid conformance key, or "submit", the check is evaluated, and a
 * failing result cancels the operation and reveals "riskap". Both paths build their context the
 * same way through createContext.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 符合性检查风险插件
 *
 */
public class PdsConformRiskEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }

        // 设置风险审核界面的按钮为不可见
        this.getView().setVisible(false, "riskap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("viewconform");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("viewconform".equals(key)) {
            // The click path always runs under this key, and it stops at once if the key is not
            // among the valid conformance operation keys.
            String operateKey = "conformcheck";

            // 校验操作标识是否存在
            if (!PdsConformUtils.getValidOpKeys().contains(operateKey)) {
                return;
            }

            // 1.创建上下文
            ExtPluginContext context = createContext(this.getView(), operateKey);

            // 2.判断是否需要符合性控制
            if (!PdsConformUtils.isNeedConformControl(context)) {
                return;
            }

            // 3.收集数据
            PdsConformUtils.getConformResult(context);


            // 5.显示结果
            PdsConformUtils.showConformResult(context);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // "submit" is checked even when it is not in the valid key set; every other key outside
        // that set passes straight through.
        if (!PdsConformUtils.getValidOpKeys().contains(operateKey) && !"submit".equals(operateKey)) {
            return;
        }

        // 1.创建上下文
        ExtPluginContext context = createContext(this.getView(), operateKey);

        // 2.判断是否需要符合性控制
        if (!PdsConformUtils.isNeedConformControl(context)) {
            return;
        }

        // 4.判断符合性是否通过
        if (PdsConformUtils.isConformUnPass(context)) {
            args.setCancel(true);
            // 显示风险审核按钮
            this.getView().setVisible(true, "riskap");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * 创建操作上下文
     *
     * @param view     表单视图
     * @param operateKey 操作标识
     * @return 操作上下文
     */
    private ExtPluginContext createContext(IFormView view, String operateKey) {
        // The entity name and "id" come from the current data entity, and the view itself is
        // passed along for the result display.
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(view.getModel().getDataEntity().getDataEntityType().getName());
        context.setOperationKey(operateKey);
        context.setView(view);
        context.setBillId(view.getModel().getDataEntity().getLong("id"));
        context.setBillObj(view.getModel().getDataEntity(true));
        return context;
    }



}
