/*
 * Works out cost-detail settings for a bill view: finds the project from the bill or its parent,
 * reads the project's cost-detail flag, and builds quote rows for the selected entryentity lines.
 * A quote is built only when all selected rows share one non-empty cost model, and only while the
 * bill is still in the saved status. The "2"/"1" constants are the flag values that
 * isEnableCostDetail returns.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.scm.common.costmodel.CostQuoteBillInfo;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 成本明细工具
 */
public class PdsCostDetailUtils {

    /** 项目的成本明细设置：启用 */
    public static final String COST_DETAIL_ENABLED = "2";

    /** 项目的成本明细设置：不启用 */
    public static final String COST_DETAIL_DISABLED = "1";

    private PdsCostDetailUtils() {
    }

    /**
     * 界面所属项目：单据的 project 字段，没有时取父单据的 project 字段
     *
     * @return 没有项目时为 null
     */
    public static DynamicObject getProjectObjFromView(IFormView view) {
        // The view's own bill is preferred; the parent is used only when this bill has no project
        // property.
        IFormView source = hasProject(view) ? view : view.getParentView();
        // The parent is checked again because it may lack the property too, giving null.
        return source != null && hasProject(source) ? source.getModel().getDataEntity().getDynamicObject("project") : null;
    }

    private static boolean hasProject(IFormView view) {
        return view.getModel().getDataEntity().getDataEntityType().getProperty("project") != null;
    }

    /**
     * 项目的成本明细设置（enablecostdetail）："2" 启用，"1" 不启用；没有项目时为不启用
     */
    public static String isEnableCostDetail(DynamicObject project) {
        // A missing project or a blank flag both give "1", so cost detail stays disabled.
        return project == null ? COST_DETAIL_DISABLED
                : PdsCommonUtils.object2String(project.get("enablecostdetail"), COST_DETAIL_DISABLED);
    }

    /**
     * 所选分录的报价信息
     *
     * @param view 单据界面，分录 entryentity
     * @param rows 所选行
     * @return 成本结构不同（含有的为空）时为 null；成本结构都为空时为空列表；
     *         否则每行一条，扩展数据 count 为所选分录的供应商数
     */
    public static List<CostQuoteBillInfo> getSelectValues(IFormView view, int[] rows) {
        DynamicObjectCollection entry = view.getModel().getEntryEntity("entryentity");
        Set<Long> costModels = new HashSet<>();
        Set<Long> suppliers = new HashSet<>();
        for (int row : rows) {
            // A row without a cost model adds 0 to the set, which is how mixed or empty cost
            // structures are detected below.
            costModels.add(entry.get(row).getLong("costmodel.id"));
            long supplierId = entry.get(row).getLong("supplier.id");
            // Rows without a supplier are not counted.
            if (supplierId != 0L) {
                suppliers.add(supplierId);
            }
        }
        // Example: rows with cost models 5 and 0, or 5 and 6, give two entries, so the result is
        // null.
        if (costModels.size() > 1) {
            return null;
        }
        List<CostQuoteBillInfo> infos = new ArrayList<>(rows.length);
        // Here the set holds at most one id; if that id is 0, no row has a cost model. An empty
        // selection also returns an empty list.
        if (costModels.contains(0L)) {
            return infos;
        }
        for (int row : rows) {
            CostQuoteBillInfo info = new CostQuoteBillInfo();
            info.setRowIndex(row);
            info.setMaterialId(entry.get(row).getLong("material.id"));
            info.setSupplierId(entry.get(row).getLong("supplier.id"));
            // Every row carries the same count, the number of distinct suppliers across the
            // selection; for example, suppliers 7, 7 and 0 give 1.
            info.getExtendData().put("count", suppliers.size());
            infos.add(info);
        }
        return infos;
    }

    /**
     * 成本报价是否可编辑：单据为暂存状态（空状态视为暂存）
     */
    public static boolean isAllowEditCostModel(IFormView view) {
        // A blank status is treated as SAVE, so a new bill without a status is editable.
        String billStatus = PdsCommonUtils.object2String(view.getModel().getDataEntity().getString("billstatus"),
                BillStatusEnum.SAVE.getVal());
        return BillStatusEnum.SAVE.getVal().equals(billStatus);
    }
}
