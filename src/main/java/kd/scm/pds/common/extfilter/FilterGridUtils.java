/*
 * Binds the filtergridap control to the bill. setEntityNumber points the control at the entity of
 * the base data held in basedata. setCondition loads the JSON saved in condition back into the
 * control. saveCondition serializes the control's current state into that field.
 */
package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;

/**
 * 过滤条件控件工具：控件 filtergridap 作用于单据的基础实体 basedata，条件以 JSON 存于字段 condition
 */
public class FilterGridUtils {

    /** 过滤条件控件 */
    public static final String FILTER_GRID = "filtergridap";

    /** 保存过滤条件的字段 */
    public static final String CONDITION = "condition";

    private FilterGridUtils() {
    }

    /**
     * 过滤条件控件取基础实体的字段
     */
    public static void setEntityNumber(IFormView view) {
        FilterGrid filterGrid = view.getControl(FILTER_GRID);
        // The entity number is read through the dotted path basedata.number on the bill's data.
        filterGrid.setEntityNumber(view.getModel().getDataEntity().getString("basedata.number"));
    }

    /**
     * 已保存的过滤条件放回控件
     */
    public static void setCondition(IFormView view) {
        FilterGrid filterGrid = view.getControl(FILTER_GRID);
        String json = view.getModel().getDataEntity().getString(CONDITION);
        // A blank saved value sets an empty FilterCondition, so the control does not keep rows
        // from earlier data.
        filterGrid.SetValue(StringUtils.isBlank(json) ? new FilterCondition()
                : SerializationUtils.fromJsonString(json, FilterCondition.class));
    }

    /**
     * 控件的过滤条件写入单据
     */
    public static void saveCondition(IFormView view) {
        FilterGrid filterGrid = view.getControl(FILTER_GRID);
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        // Stored in the same FilterCondition JSON form that querySourceRows parses from a data
        // source row's condition field.
        view.getModel().setValue(CONDITION, SerializationUtils.toJsonString(condition));
    }
}
