/*
 * Sets up the tree on base-information list pages. When the tree has a group property, the toolbar
 * setup builds a node filter, a sort order and edit-button visibility. All three come from the
 * pds_extfilter extension parameter stored under the list's bill form id.
 */
package kd.scm.pds.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * pds基础信息维护 list.
 **/
public class PdsStandardTreeListPlugin extends StandardTreeListPlugin {

	/**
	 * 刷新节点
	 *
	 * @param refreshNodeEvent 刷新节点事件
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
		super.refreshNode(refreshNodeEvent);
		if (getTreeModel().getGroupProp() != null) {
		}
	}

	/**
	 * 树工具栏初始化
	 *
	 * @param eventObject 事件
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void initTreeToolbar(EventObject eventObject) {
		super.initTreeToolbar(eventObject);
		// Node parameters are set only for grouped trees, so lists without a group property keep
		// the default tree filter, order and buttons.
		if (getTreeModel().getGroupProp() != null) {
			//设置扩展树节点参数
			setNodeParams();
		}

	}

	/**
	 * 节点参数设置
	 */
	protected void setNodeParams() {
		final String billFormId = ((IListView) getView()).getBillFormId();
		DynamicObject extFilterObj = ExtParameterUtils.getExtParameterObjByNumber("pds_extfilter", billFormId);
		QFilter nodeQFilter = ExtFilterUtils.getExtQFilters("pds_extfilter", billFormId, this.getView(), null);
		// If the extension filter service gives no filter, only enabled nodes are shown. Otherwise
		// its filter is kept, and for the three configuration forms it is narrowed to rows with
		// ishidden "0". That extra narrowing is not added in the fallback case.
		if (nodeQFilter == null) {
			nodeQFilter = new QFilter("enable", "=", "1");
		} else if ("pds_flowconfig".equals(billFormId) || "pds_compconfig".equals(billFormId) || "pds_tplconfig".equals(billFormId)) {
			//这三类配置的节点额外过滤隐藏数据
			nodeQFilter.and("ishidden", "=", "0");
		}

		getTreeModel().getTreeFilter().add(nodeQFilter);
		// The node order comes from the orderby field of the extension record, with "number" used
		// when no record exists and "number" also passed as object2String's default.
		final String orderBy = extFilterObj == null ? "number" : PdsCommonUtils.object2String(extFilterObj.get("orderby"), "number");
		TreeListModel treeModel = (TreeListModel) getTreeModel();
		treeModel.getQueryParas().put("order", orderBy);

		// The new, edit and delete tree buttons are hidden unless an extension record exists and
		// its ismodifynode flag is true.
		final boolean btnVisible = extFilterObj == null ? false : extFilterObj.getBoolean("ismodifynode");
		this.getView().setVisible(btnVisible, new String[]{"btnnew", "btnedit", "btndel"});
	}
}
