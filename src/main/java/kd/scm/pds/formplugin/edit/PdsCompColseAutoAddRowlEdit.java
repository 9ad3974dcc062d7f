/*
 * Turns off automatic row adding when row data is set by number, by putting "false" in the page
 * cache at initialization.
 */
package kd.scm.pds.formplugin.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 关闭按编码设置行数据时自动新增行
 */
public class PdsCompColseAutoAddRowlEdit extends AbstractFormPlugin {

	@Override
	public void initialize() {
		this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}
}
