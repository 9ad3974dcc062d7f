/*
 * Form plugin behind the supplier cost quotation form. afterCreateNewData loads the cost structure
 * named in the custom parameters and pairs every selected bill row with every cost item, giving
 * one quotation line per pair. afterBindData hides the supplier column or locks the grid according
 * to the flags. Clicking btnok sums the lines back per bill row, returns the totals to the parent
 * form and closes the form. The entryrow value on each line is what ties a returned total to the
 * caller's row.
 */
package kd.scm.common.costmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商成本报价界面插件：每条所选分录按成本结构的成本项逐项报价，
 * 确认后按分录行号返回 单价 = Σ 数量 × 系数 × 单价、含税单价 = Σ 数量 × 系数 × 含税单价。
 */
public class SupCostQuotationEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never raised for the confirm button.
        addClickListeners("btnok");
    }

    /**
     * 每条所选分录 × 成本结构的每个成本项，生成一行报价
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // costmodelid arrives as a string and is parsed to Long, so a missing or non-numeric value
        // fails here.
        DynamicObject costModel = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(showParameter.getCustomParam("costmodelid").toString()), CostModelUtils.COST_MODEL);
        getModel().setValue("costmodel", costModel);
        List<Map<String, Object>> billInfos = showParameter.getCustomParam("billinfos");
        // The bulk setValue calls are wrapped in beginInit and endInit, so the lines are filled as
        // initial data of the new form.
        getModel().beginInit();
        // Nested loop: 2 bill rows and a structure with 3 cost items give 6 lines, grouped by bill
        // row in the order the rows were passed.
        for (Map<String, Object> billInfo : billInfos) {
            for (DynamicObject item : costModel.getDynamicObjectCollection("entryentity")) {
                int row = getModel().createNewEntryRow("entryentity");
                // entryrow keeps the caller's row index so buildReturnData can group the totals
                // per bill row.
                getModel().setValue("entryrow", billInfo.get("rowindex"), row);
                getModel().setValue("material", billInfo.get("material"), row);
                getModel().setValue("supplier", billInfo.get("supplier"), row);
                getModel().setValue("costitem", item.get("costitem"), row);
                getModel().setValue("unit", item.get("unit"), row);
                getModel().setValue("qty", item.get("qty"), row);
                getModel().setValue("ratio", item.get("ratio"), row);
            }
        }
        getModel().endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // Boolean.TRUE.equals treats a missing flag as false, so the supplier column is hidden
        // unless showsupplier is exactly true.
        if (!Boolean.TRUE.equals(showParameter.getCustomParam("showsupplier"))) {
            getView().setVisible(false, "supplier");
        }
        // View-only mode disables the grid and hides btnok, so no data can be returned to the
        // parent.
        if (Boolean.TRUE.equals(showParameter.getCustomParam("onlyview"))) {
            getView().setEnable(false, "entryentity");
            getView().setVisible(false, "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // The data is returned before close, so it is available to the parent's close
            // callback.
            getView().returnDataToParent(buildReturnData());
            getView().close();
        }
    }

    /**
     * 返回数据：costmodel 成本结构，entryentity 每条分录的 entryrow、price、taxprice
     */
    private HashMap<String, Object> buildReturnData() {
        // LinkedHashMap keeps bill rows in the order their first line appears, so the returned
        // list follows the grid order.
        Map<Integer, BigDecimal[]> prices = new LinkedHashMap<>();
        for (DynamicObject row : getModel().getEntryEntity("entryentity")) {
            // Each line must carry qty, ratio, price and taxprice as BigDecimal; they are cast and
            // multiplied without null handling.
            BigDecimal base = ((BigDecimal) row.get("qty")).multiply((BigDecimal) row.get("ratio"));
            // Example: bill row 3 has two lines. One is qty 2, ratio 1.5, price 10; the other is
            // qty 1, ratio 1, price 4. The price total is 2×1.5×10 + 1×1×4 = 34. taxprice is
            // summed the same way in sum[1].
            BigDecimal[] sum = prices.computeIfAbsent((Integer) row.get("entryrow"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(base.multiply((BigDecimal) row.get("price")));
            sum[1] = sum[1].add(base.multiply((BigDecimal) row.get("taxprice")));
        }
        List<Map<String, Object>> rows = new ArrayList<>(prices.size());
        prices.forEach((entryRow, sum) -> {
            Map<String, Object> price = new HashMap<>(4);
            price.put("entryrow", entryRow);
            price.put("price", sum[0]);
            price.put("taxprice", sum[1]);
            rows.add(price);
        });
        HashMap<String, Object> returnData = new HashMap<>(4);
        // Returns the primary key of the cost structure that afterCreateNewData set on the form.
        returnData.put("costmodel", getModel().getDataEntity().getLong("costmodel.id"));
        returnData.put("entryentity", rows);
        return returnData;
    }
}
