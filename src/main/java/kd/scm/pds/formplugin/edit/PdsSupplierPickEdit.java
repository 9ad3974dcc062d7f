/*
 * Form plugin for the list of units that can be invited: it sets the isv id before binding, and on
 * save it stores the computed match-field value in matchfield.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 选择可邀单位列表表单插件
 * 基础操作使用通用工具类实现
 *
 */
public class PdsSupplierPickEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject eventobject) {
		super.beforeBindData(eventobject);
		// 设置isvId参数
        PdsCommonUtils.setIsvId(getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		switch (opKey) {
			case "save":
				// 保存匹配字段数量字段
				getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(getView(), getView().getEntityId() + '_' + "filter"));
				break;
			default:
				break;
		}
	}
}
