/*
 * Bill plugin that links each "entryentity" row to a cost model and opens the supplier cost
 * quotation form for it. After binding, an extension plugin adjusts cost detail visibility, and
 * the F7 list for "costmodel" is filtered by the row's material and category. A click on the
 * "costdetail" hyperlink works only when the project has cost detail enabled; it and the
 * "batchcostmodel" operation both go through hyperlinkHandle, which validates the selection and
 * opens the form with a close callback. When the form closes with the "costmodel" action and
 * returns data, an extension plugin uses that data to update the rows. The F7 and hyperlink paths
 * fire only because registerListener attaches these listeners.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.costmodel.CostModelUtils;
import kd.scm.common.costmodel.CostQuoteBillInfo;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCostDetailUtils;

public class PdsCostModelEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,HyperLinkClickListener{
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setCostDetailVisible();
	}


	/**
	 * 根据上游是否启用成本明细和启用成本明细的适用范围界面隐藏已启用
	 */
	public void setCostDetailVisible() {
		// The visibility logic lives in the extension plugin registered as
		// "PdsCostModelVisibleHandler"; the context passes it only the current view.
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		ExtPluginFactory.executeExtplugin("PdsCostModelVisibleHandler", context, true);
	}

	/**
	 * F7字段过滤
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
		case "costmodel":
			setCostModelFilter(evt);
			break;
		default:break;
		}
	}
	
	/**
	 * 获取单据上的物料和物料分类去过滤成本结构上的适用范围
	 * @param evt
	 */
	public void setCostModelFilter(BeforeF7SelectEvent evt) {
		// evt.getRow() is the entry row whose cost model field opened the F7; when that row is
		// null, no filter is added here.
		DynamicObject row = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
		if(null != row) {
			long materialId = row.getLong("material.id");
			long groupId = row.getLong("category.id");
			// At least one id must be above zero; when both are missing, or the utility returns no
			// filter, this method adds nothing to the list filter.
			if (materialId > 0 || groupId > 0) {
				QFilter qfilters = CostModelUtils.getCostModelFilter(materialId, groupId);
				if(null != qfilters) {
					ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
					showParameter.getListFilterParameter().setFilter(qfilters);
				}
			}
		}
	}
	
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		
		if(evt.getFieldName().equals("costdetail")) {
			// The single clicked row is wrapped in a one-element array so that it shares
			// hyperlinkHandle with the batch selection path.
			if(PdsCostDetailUtils.COST_DETAIL_ENABLED.equals(PdsCostDetailUtils.isEnableCostDetail(PdsCostDetailUtils.getProjectObjFromView(getView())))){
				int indexs[] = new int[1];
				indexs[0] = evt.getRowIndex();
				hyperlinkHandle(this.getView(),indexs);
			}
		}
		
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if(args.getOperateKey().equals("batchcostmodel")) {
			// The grid's current selection may be empty; hyperlinkHandle reports that case with a
			// tip.
			EntryGrid entry = this.getView().getControl("entryentity");
			hyperlinkHandle(this.getView(),entry.getSelectRows());
		}
	}
	
	public void hyperlinkHandle(IFormView view,int[] indexs) {
		// The checks run in order: nothing selected, then a null result (reported as rows with
		// different cost models), then an empty list (reported as all selected rows lacking a cost
		// model). Only after all three pass is the form opened.
		if(indexs.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择分录后再进行操作。", "PdsCostModelEdit_0", "scm-pds-formplugin", new Object[0]));
			return;
		}
		List<CostQuoteBillInfo> selectValues = PdsCostDetailUtils.getSelectValues(view, indexs);
		if(null == selectValues) {
			view.showTipNotification(
					ResManager.loadKDString("批量操作时，每次只能处理一种成本结构，请选择相同成本结构的分录进行操作。", "PdsCostModelEdit_1", "scm-pds-formplugin", new Object[0]));
			return;
		}
		if (selectValues.size() == 0) {
			view.showTipNotification(ResManager.loadKDString("您所选分录的成本结构均为空，不能维护成本明细。", "PdsCostModelEdit_4", "scm-pds-formplugin", new Object[0]));
			return;
		}
		DynamicObject row = this.getModel().getEntryRowEntity("entryentity", indexs[0]);
		// The cost model id is taken from the first selected row; the null check above treats a
		// mix of cost models as an error.
		String costmodelid = row.getString("costmodel.id");
		boolean isOnlyView = !PdsCostDetailUtils.isAllowEditCostModel(view);
		// When editing is not allowed, the form opens read-only with callback id "view".
		// closedCallBack acts only on "costmodel", so a read-only close updates nothing.
		String closeCallBackId = isOnlyView ? "view" : "costmodel";
		// Supplier display is turned on when the "count" value in the first quote info's extend
		// data, read as an Integer, is above 1.
		boolean isShowSupplier = (Integer) (selectValues.get(0).getExtendData().get("count")) > 1;
		// The parent view's app id is copied onto this view's show parameter before the child form
		// is opened.
		this.getView().getFormShowParameter().setAppId(this.getView().getParentView().getFormShowParameter().getAppId());
		CostModelUtils.showSupCostQuotationForm(this.getView(),selectValues, costmodelid, isOnlyView, isShowSupplier,new CloseCallBack(this,closeCallBackId));
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if ("costmodel".equals(evt.getActionId()) && returnData != null) {
			// The returned map is placed under "returnData" in the context's second parameter map
			// for the "PdsCostModelUpdatePurlist" extension plugin.
			Map<String, Object> dataMap = (HashMap<String, Object>) returnData;
			ExtPluginContext context = new ExtPluginContext();
			context.setView(getView());
			context.getParamMap2().put("returnData", dataMap);
			ExtPluginFactory.executeExtplugin("PdsCostModelUpdatePurlist", context, true);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costmodel = getControl("costmodel");
		costmodel.addBeforeF7SelectListener(this);
		EntryGrid  entryGrid = this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}
	
}
