/*
 * Base-data plugin for extended data records. Before binding it sets the ISV id and makes fields
 * mandatory according to the record's group number. For one group it also shows or hides srcbillid
 * depending on issyspreset. On new data it sets the default org and takes the group from the
 * group_id custom param when one is given.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 扩展数据编辑插件
 */
public class PdsExtDataEdit extends AbstractBasePlugIn {

	/* （非 Javadoc）
	 * @see kd.bos.base.AbstractBasePlugIn#beforeBindData(java.util.EventObject)
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		PdsCommonUtils.setIsvId(this.getView());

		// The group checks are independent, and each reads group.number afresh; a record matching
		// none of them gets no extra mandatory fields.
		if ("C0222".equals(this.getModel().getDataEntity().getString("group.number"))) {
			PdsCommonUtils.setFieldMastInput(this.getView(), "filetype", true);
		}
		if("C0224".equals(this.getModel().getDataEntity().getString("group.number"))){
			PdsCommonUtils.setFieldMastInput(this.getView(), "checkitem", true);
		}
		if("C0104".equals(this.getModel().getDataEntity().getString("group.number"))){
			PdsCommonUtils.setFieldMastInput(this.getView(), "operatekey", true);
			// Records that are not system preset must fill in a visible srcbillid and cannot edit
			// isselloff.
			if(!this.getModel().getDataEntity().getBoolean("issyspreset")){
				this.getView().setVisible(true,"srcbillid");
				PdsCommonUtils.setFieldMastInput(this.getView(), "srcbillid", true);
				this.getView().setEnable(Boolean.valueOf(false),"isselloff");
			}else{
				//系统预置数据不要求填写 srcbillid，并隐藏该字段
				PdsCommonUtils.setFieldMastInput(this.getView(), "srcbillid", false);
				this.getView().setVisible(false,"srcbillid");
			}
		}
	}

	/* （非 Javadoc）
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The default org is applied first; the group is set only when the caller passed group_id,
		// otherwise it stays as created.
		SrmCommonUtil.setOrgDefaultValue(this.getModel());

		FormShowParameter fsp = this.getView().getFormShowParameter();
		if(fsp.getCustomParam("group_id")!=null) {
			this.getModel().setValue("group",(fsp.getCustomParam("group_id")));
		}
	}

}
