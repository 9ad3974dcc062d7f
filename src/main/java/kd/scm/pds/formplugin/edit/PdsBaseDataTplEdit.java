/*
 * Before data binds, sets the service-provider id on the view. On the "save" operation, stores the
 * match fields that ExtFilterUtils collects for the key "<entityId>_filter" into the matchfield
 * field.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * description: 基础资料模板单据控制插件
 */
public class PdsBaseDataTplEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 设置服务商id
		PdsCommonUtils.setIsvId(this.getView());
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (opKey) {
		case "save":
			// The key is the entity id plus "_filter", so entity "abc" gives "abc_filter";
			// matchfield is set here, before the save proceeds, so the saved data carries the
			// value.
			String entityKey = (new StringBuilder().append(this.getView().getEntityId()))
					.append('_').append("filter").toString();
			this.getModel().setValue("matchfield",
					ExtFilterUtils.getMatchFields(this.getView(), entityKey));
			break;

		default:
			break;
		}
	}
}
