/*
 * Shows or hides the cost model, cost detail and batch cost model controls together, depending on
 * whether the project read from the view has cost detail enabled.
 */
package kd.scm.pds.common.costmodel;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 成本明细字段显示：项目启用成本明细时显示成本结构、成本明细和批量维护成本明细，否则隐藏
 */
public class PdsCostModelVisibleHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext ctx) {
        IFormView view = ctx.getView();
        // The result is compared to COST_DETAIL_ENABLED with equals, so any other value, including
        // null, hides all three controls.
        boolean enabled = PdsCostDetailUtils.COST_DETAIL_ENABLED.equals(
                PdsCostDetailUtils.isEnableCostDetail(PdsCostDetailUtils.getProjectObjFromView(view)));
        view.setVisible(enabled, "costmodel", "costdetail", "batchcostmodel");
    }
}
