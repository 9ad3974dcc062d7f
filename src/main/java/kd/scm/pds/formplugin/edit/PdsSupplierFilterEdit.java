/*
 * Form plugin for a supplier filter scheme that keeps the field dropdowns in line with the chosen
 * base data entity and writes derived values on save. Before binding it sets the entity number and
 * isv id. After binding it sets the filter condition and fills the dropdowns. propertyChanged
 * refills them when basedata changes and, per entry row, mirrors chosen names into id fields or
 * field type columns. Saving is cancelled unless the entry check passes; otherwise the condition
 * and the matchfield value are written first.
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
 * 供应商筛选方案表单插件
 * 基础操作使用通用工具类实现
 *
 */
public class PdsSupplierFilterEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 初始化基础实体标识
		FilterGridUtils.setEntityNumber(getView());
		// 设置isvId参数
        PdsCommonUtils.setIsvId(getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		String key = evt.getProperty().getName();
		// Only the first change set entry is read; for a header field such as basedata the row
		// index goes unused.
		int index = evt.getChangeSet()[0].getRowIndex();
		Object newValue = evt.getChangeSet()[0].getNewValue();
		switch (key) {
			case "basedata":
				// 基础资料变更
				FilterGridUtils.setEntityNumber(this.getView());
				setBaseDataCombListValue();
				PdsCommonUtils.setCombListValue(getView(), "pds_invitehelper", "displayfields");
				break;

			case "fieldname":
				// 同步附加字段属性下拉组件的值
				getModel().setValue("fieldid", getModel().getValue("fieldname"), index);
				break;
			case "orgfieldname":
				// 同步供应商字段属性下拉组件的值
				getModel().setValue("orgfieldid", getModel().getValue("orgfieldname"), index);
				break;

			case "queryfield":
				// 查询字段切换
				ExtFilterUtils.setPropertyType(getView(), getModel().getDataEntity().getString("basedata.number"), newValue, "queryfieldtype", index);
				break;

			case "valuefield":
				// 取值字段切换
				ExtFilterUtils.setPropertyType(getView(), "pds_invitehelper", newValue, "valuefieldtype", index);
				break;

			default:
				break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置筛选方式
		FilterGridUtils.setCondition(getView());
		// 基础信息字段基础资料与附加字段集合中的字段须一致
		setBaseDataCombListValue();
        // displayfields always lists pds_invitehelper fields whatever the base data is, both here
        // and when basedata changes.
        PdsCommonUtils.setCombListValue(getView(), "pds_invitehelper", "displayfields");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String opKey = operate.getOperateKey();
		switch (opKey) {
			case "save":
				// 验证分录是否由扩展插件注册
				if (!PdsCommonUtils.verifyEntryExtPlugin(getView())) {
					// Cancelling here stops the save before the condition and matchfield are
					// written.
					evt.setCancel(Boolean.TRUE);
					return;
				}
				// 保存条件标识字段
				FilterGridUtils.saveCondition(getView());
				// 保存匹配字段数量字段
				getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(getView(), ISupplierScheme.class.getSimpleName()));
				break;
			default:
				break;
		}
	}

	/**
	 * 设置基础资料对应的数据集合
	 */
	private void setBaseDataCombListValue() {
		// 基础资料
		DynamicObject baseDataObj = this.getView().getModel().getDataEntity().getDynamicObject("basedata");
		// With no base data selected, all four dropdowns are cleared, so options left over from a
		// previous entity cannot be picked.
		if (null == baseDataObj) {
			List<String> controlPro = new ArrayList<>(4);
			controlPro.add("fieldname");
			controlPro.add("orgfieldname");
			controlPro.add("queryfield");
			controlPro.add("valuefield");

			for (String pro : controlPro) {
				ComboEdit fieldsCombo = this.getView().getControl(pro);
				if (null != fieldsCombo) {
					// Controls missing from the layout are skipped.
					fieldsCombo.setComboItems(null);
				}
			}
		} else {
			String entityName = baseDataObj.getString("number");
			// 附加字段
			PdsCommonUtils.setCombListValue(getView(), entityName, "fieldname");
			// 供应商字段属性
			PdsCommonUtils.setCombListValue(getView(), entityName, "orgfieldname");
			// 查询字段
			PdsCommonUtils.setCombListValue(getView(), entityName, "queryfield");
			// 取值字段
			PdsCommonUtils.setCombListValue(getView(), "pds_invitehelper", "valuefield");
		}
	}
}
