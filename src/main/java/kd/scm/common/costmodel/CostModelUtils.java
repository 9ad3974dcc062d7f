/*
 * Builds the query filter that picks enabled cost structures for a material or material group, and
 * opens the supplier cost quotation form for a set of selected bill rows. showSupCostQuotationForm
 * turns each CostQuoteBillInfo into a plain map of row index, material and supplier. It passes
 * those maps, the cost structure id and two display flags to the form as custom parameters. The
 * caller gets the quotation through the close callback, not through a return value.
 */
package kd.scm.common.costmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 成本结构工具
 */
public class CostModelUtils {

    /** 成本结构 */
    public static final String COST_MODEL = "pds_costmodel";

    /** 供应商成本报价界面 */
    public static final String COST_QUOTATION = "pds_costquotation";

    private CostModelUtils() {
    }

    /**
     * 成本结构适用范围过滤：启用的、适用物料含该物料或适用物料分类含该分类的成本结构
     *
     * @param materialId 物料，0 为空
     * @param groupId 物料分类，0 为空
     * @return 物料和分类都为空时为 null
     */
    public static QFilter getCostModelFilter(long materialId, long groupId) {
        QFilter scope = null;
        // Ids of zero or less count as empty, so the material clause is added only for a positive
        // id.
        if (materialId > 0) {
            scope = new QFilter("materials.fbasedataid", "=", materialId);
        }
        if (groupId > 0) {
            QFilter group = new QFilter("groups.fbasedataid", "=", groupId);
            // With both ids set, the scope is material OR group, so material 10 with group 20
            // matches a structure that lists either one. A group id alone becomes the whole scope.
            scope = scope == null ? group : scope.or(group);
        }
        // The enable clause is ANDed outside the OR, so a disabled structure never matches.
        // Returning null lets callers tell "no scope" apart from a filter.
        return scope == null ? null : new QFilter("enable", "=", "1").and(scope);
    }

    /**
     * 打开供应商成本报价界面：按成本结构的成本项给每条所选分录报价，确认后返回报价（HashMap）
     *
     * @param view 单据界面，报价界面沿用其应用
     * @param billInfos 所选分录
     * @param costModelId 成本结构
     * @param onlyView 只查看
     * @param showSupplier 显示供应商列
     * @param closeCallBack 关闭回调
     */
    public static void showSupCostQuotationForm(IFormView view, List<CostQuoteBillInfo> billInfos, String costModelId,
            boolean onlyView, boolean showSupplier, CloseCallBack closeCallBack) {
        List<Map<String, Object>> infos = new ArrayList<>(billInfos.size());
        for (CostQuoteBillInfo billInfo : billInfos) {
            // Only row index, material and supplier are copied; the bill info's extendData is not
            // passed to the form.
            Map<String, Object> info = new HashMap<>(4);
            info.put("rowindex", billInfo.getRowIndex());
            info.put("material", billInfo.getMaterialId());
            info.put("supplier", billInfo.getSupplierId());
            infos.add(info);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COST_QUOTATION);
        // The quotation form runs under the calling view's app id.
        showParameter.setAppId(view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("costmodelid", costModelId);
        showParameter.setCustomParam("onlyview", onlyView);
        showParameter.setCustomParam("showsupplier", showSupplier);
        showParameter.setCustomParam("billinfos", infos);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
