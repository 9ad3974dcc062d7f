/*
 * Applies configured default values. Before binding, it sets header defaults through
 * PdsDefaultConfigUtil. When that returns a configuration object, it applies defaults to every
 * existing row of each entry the configuration names. Rows added later get defaults too when the
 * bill's defaultvalueconfig enables entry defaults.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;

/**
 * 按默认值配置为单据头及分录设置默认值
 */
public class PdsCompSetDefaultEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object defaultConfig = PdsDefaultConfigUtil.setDefaultValue(this.getView());

		// Any result other than a DynamicObject, including null, means no configuration, so
		// existing entry rows are left as they are.
		if (defaultConfig instanceof DynamicObject) {
			DynamicObject defaultConfigObj = (DynamicObject) defaultConfig;
			Set<String> entryEntitySet = PdsDefaultConfigUtil.getEntryEntitySet(defaultConfigObj);

			if (null != entryEntitySet && entryEntitySet.size() > 0) {
				for (String entryEntity : entryEntitySet) {
					// The row count is read on each pass, so a configuration naming two entries
					// with 3 and 2 rows makes 5 calls.
					for (int i = 0; i < this.getModel().getEntryRowCount(entryEntity); i++) {
						PdsDefaultConfigUtil.setDefaultValue(this.getView(), defaultConfigObj, i);
					}
				}
			}
		}
	}

	/**
	 * Uses the configuration stored in the defaultvalueconfig field and fills only the newly added
	 * rows, by their row indexes.
	 */
	public void afterAddRow(AfterAddRowEventArgs args) {
		DynamicObject defaultConfigObj = this.getModel().getDataEntity()
				.getDynamicObject("defaultvalueconfig");
		if (PdsDefaultConfigUtil.isEntryDefaultValue(defaultConfigObj)) {
			for (RowDataEntity arg : args.getRowDataEntities()) {
				PdsDefaultConfigUtil.setDefaultValue(this.getView(), defaultConfigObj,
						arg.getRowIndex());
			}
		}
	}
}
