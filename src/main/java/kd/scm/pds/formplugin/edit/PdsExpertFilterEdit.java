/*
 * Bill plugin for an expert filter scheme. Before binding it sets the entity number and ISV id.
 * After binding it fills the condition descriptions and the combo lists for the entity fields,
 * query fields, value fields and pds_selectexpert display fields. When the base entity changes,
 * those lists are rebuilt from the chosen entity. Edits to a condition row set fieldid or a
 * property type on that same row. Save is cancelled unless the entry extension check passes;
 * otherwise the conditions are saved and matchfield is written before the save proceeds.
 */
package kd.scm.pds.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.supplierscheme.ISupplierScheme;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 专家筛选方案FORM
 */
public class PdsExpertFilterEdit extends AbstractBillPlugIn {

    /* （非 Javadoc）
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeBindData(java.util.EventObject)
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGridUtils.setEntityNumber(this.getView());
        PdsCommonUtils.setIsvId(this.getView());
    }

    /* （非 Javadoc）
     * @see kd.bos.bill.AbstractBillPlugIn#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        // Only the first entry of the change set is read, so the row index and new value refer to
        // that single change.
        int index = evt.getChangeSet()[0].getRowIndex();
        Object newValue = evt.getChangeSet()[0].getNewValue();

        switch (key) {
            //基础实体
            case "basedata": {
                //设置列表字段字符串
                FilterGridUtils.setEntityNumber(this.getView());
                // The entity number is refreshed first, then the field combos are rebuilt for the
                // new base entity. Display fields always come from pds_selectexpert, whatever base
                // entity is chosen.
                setBaseDataCombListValue();
                PdsCommonUtils.setCombListValue(this.getView(), "pds_selectexpert", "displayfields");
                break;
            }
            //筛选条件描述
            case "fieldname": {
                // Copies the current fieldname value from the model into fieldid on the same row,
                // rather than using newValue.
                this.getModel().setValue("fieldid", this.getModel().getValue("fieldname"), index);
                break;
            }
            case "queryfield": {
                // The query field's type is resolved against the selected base entity's number and
                // written to queryfieldtype on the changed row.
                ExtFilterUtils.setPropertyType(this.getView(), this.getModel().getDataEntity().getString("basedata.number"), newValue, "queryfieldtype", index);
                break;
            }
            case "valuefield": {
                // Value fields always belong to pds_selectexpert, so their type is resolved there
                // and stored in valuefieldtype.
                ExtFilterUtils.setPropertyType(this.getView(), "pds_selectexpert", newValue, "valuefieldtype", index);
                break;
            }
            default:
                break;
        }
    }

    /* （非 Javadoc）
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //过滤条件描述下拉值设置
        FilterGridUtils.setCondition(this.getView());
        //设置列表字段字符串
        setBaseDataCombListValue();
        PdsCommonUtils.setCombListValue(this.getView(), "pds_selectexpert", "displayfields");
    }

    /* （非 Javadoc）
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        // The operation key decides the handling; only save has checks, and other operations pass
        // through.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "save": {
                //判断扩展开发
                if (!PdsCommonUtils.verifyEntryExtPlugin(this.getView())) {
                    // Cancelling returns before the conditions are saved, so a rejected save
                    // writes neither the conditions nor matchfield.
                    evt.setCancel(Boolean.TRUE);
                    return;
                }

                //筛选条件保存
                FilterGridUtils.saveCondition(this.getView());
                //设置匹配字段
                this.getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(this.getView(), ISupplierScheme.class.getSimpleName()));
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置基础实体下拉字段集
     */
    private void setBaseDataCombListValue() {
        //基础实体数据清空，则清空字段下拉值集
        DynamicObject baseDataObj = getView().getModel().getDataEntity().getDynamicObject("basedata");
        // When no base entity is chosen, the three combos are emptied so they cannot keep items
        // from an earlier entity.
        if (null == baseDataObj) {
            //原先下拉值集清空
            List<String> controlPro = new ArrayList<>(4);
            controlPro.add("fieldname");
            controlPro.add("queryfield");
            controlPro.add("valuefield");
            for (String pro : controlPro) {
                ComboEdit fieldsCombo = this.getView().getControl(pro);
                // Controls missing from the view are skipped.
                if (null != fieldsCombo) {
                    fieldsCombo.setComboItems(null);
                }
            }
            return;
        }

        // The base entity number drives the fieldname and queryfield lists, while valuefield is
        // always filled from pds_selectexpert.
        String entityName = baseDataObj.getString("number");
        //基础实体字段
        PdsCommonUtils.setCombListValue(this.getView(), entityName, "fieldname");
        //查询字段
        PdsCommonUtils.setCombListValue(this.getView(), entityName, "queryfield");
        //值字段
        PdsCommonUtils.setCombListValue(this.getView(), "pds_selectexpert", "valuefield");
    }
}
