/*
 * Puts a custom formula editor on the calcformula control. The control is declared as custom and
 * its clicks are registered. When the platform asks for it, PdsFormulaUtils builds it using the
 * primary key of the bill's bizobject. With no bizobject set, no formula control is supplied.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.PdsFormulaUtils;

/**
 * PdsSpreadConfig公式自定义控件扩展插件
 * 注册calcformula自定义控件，并通过PdsFormulaUtils创建公式控件
 */
public class PdsSpreadFormulaConfigEdit extends AbstractFormPlugin {
    
    /**
     * 插件初始化时注册自定义控件
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册自定义控件
        this.getView().addCustomControls(new String[] { "calcformula" });
    }
    
    /**
     * 注册事件监听器
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[] { "calcformula" });
    }
    
    /**
     * 获取控件时设置实体号并初始化控件
     * @param evt 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        if ("calcformula".equals(evt.getKey())) {
            // 获取当前单据的业务实体
            DynamicObject bizObj = this.getView().getModel().getDataEntity().getDynamicObject("bizobject");
            if (bizObj != null) {
                // 从业务实体获取实体号
                String bizObjNumber = (String) bizObj.getPkValue();
                // 创建公式控件
                evt.setControl(PdsFormulaUtils.createFormulaControl(this.getView(), bizObjNumber));
            }
        }
    }
}
