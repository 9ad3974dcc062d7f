/*
 * Writes the cost quotation totals back to the purchase list rows, reading returnData from the
 * context's second parameter map.
 */
package kd.scm.pds.common.costmodel;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 成本报价回写采购清单：returnData 的 entryentity 每项按行号 entryrow 写入分录的单价和含税单价
 */
public class PdsCostModelUpdatePurlist implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext ctx) {
        // returnData has the shape built by SupCostQuotationEdit.buildReturnData: a list under
        // entryentity of maps holding entryrow, price and taxprice.
        Map<String, Object> returnData = (Map<String, Object>) ctx.getParamMap2().get("returnData");
        IDataModel model = ctx.getView().getModel();
        for (Map<String, Object> price : (List<Map<String, Object>>) returnData.get("entryentity")) {
            // entryrow is the row index that was sent to the quotation form, so each total lands
            // on the row it was quoted for.
            int row = ((Number) price.get("entryrow")).intValue();
            model.setValue("price", price.get("price"), row);
            model.setValue("taxprice", price.get("taxprice"), row);
        }
    }
}
