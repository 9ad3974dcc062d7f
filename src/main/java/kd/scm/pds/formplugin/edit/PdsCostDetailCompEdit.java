/*
 * Edits a cost detail component embedded in a parent bill, with a main entry "entryentity" and a
 * sub-entry "subentryentity". Before binding, it copies project, price list, currency, tax type,
 * entry status and an offline flag from the parent, sets which price fields are required, locks
 * the entries when the parent is read-only or not in the saved status, and sets the supplier flag.
 * Edits to the listed detail fields mark the parent's "ischanged" and push that to the client.
 * Save and submit stamp project and price list onto every main row. Rows whose "ischanged" is
 * false cannot be deleted outside the "src" app, and newly added rows are marked as changed so
 * that they stay deletable.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.costdetail.PdsCostDetailCalcEntryAmount;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class PdsCostDetailCompEdit extends AbstractFormPlugin {
	/**
	 * Re-entry guard for calcEntryAmount: while the extension plugin runs, a nested call returns
	 * at once.
	 */
	private boolean isChanging = false;
	
	@Override
	public void beforeBindData(EventObject eventobject) {
		super.beforeBindData(eventobject);
		//1、设置默认值
		setDefaultValue();
		//2、价格必填控制
		priceMustInput();
		//3、操作按钮显示控制
		setToolBarVisible();
		//4、设置是否调整的可编辑性
		setIsChangedEnable();
	}
	
	private void setToolBarVisible() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}
		//非有效单据类型 返回
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		//单据状态
		String billStatus = PdsCommonUtils.object2String(parentView.getModel().getDataEntity().getString("billstatus"),
				BillStatusEnum.SAVE.getVal());
		//是否查询状态
		boolean isView = PdsCommonUtils.object2Boolean(PdsCommonUtils.getCustomParamValue(parentView, "view"));
		// View mode or any status other than saved, for example a submitted parent, hides both
		// toolbars and disables both entries.
		if(isView || !(BillStatusEnum.SAVE.getVal().equals(billStatus))) {
			this.getView().setVisible(false, "advcontoolbarap","advcontoolbarap1");
			this.getView().setEnable(false, "entryentity","subentryentity");
		}
	}
	
	//明细数据变更，设置父页面是否变更
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IFormView parentView = getView().getParentView();
        if(Objects.isNull(parentView)) {
        	return;
        }
        String key = args.getProperty().getName();
        switch (key) {
            case "costitem":
            case "description":
            case "unit":
            case "note":
            case "subdescription":
            case "subunit":
            case "subnote":
            case "qty":
            case "ratio":
            case "price":
            case "taxprice":
            case "subqty":
            case "subratio":
            case "subprice":
            case "subtaxprice":
            case "uncost":
            case "subuncost":
                // Any edit to these main or sub-entry fields marks the parent as changed, and
                // sendFormAction carries the parent's update to the client because it is a
                // separate view.
                parentView.getModel().setValue("ischanged", true);
                parentView.updateView("ischanged");
                getView().sendFormAction(parentView);
                break;
            default:
        }
    }

	//设置默认值
	private void setDefaultValue() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}
		//非有效单据类型 返回
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		// The project, price list and currency ids are written to this form's fields, which
		// setEntryDefaultValue later reads back as "projectid.id" and "purlistid.id".
		this.getModel().setValue("projectid", parentView.getModel().getDataEntity().getLong("project.id"));
		this.getModel().setValue("purlistid", parentView.getModel().getDataEntity().getLong("purlist.id"));
		this.getModel().setValue("currencyid", parentView.getModel().getDataEntity().getLong("currency.id"));
		this.getModel().setValue("taxtype", parentView.getModel().getValue("taxtype"));
		// "tnd_costdetail" parents always give entry status "B"; other parents pass their price
		// list's "entrystatus", with "A" when it is empty.
		if("tnd_costdetail".equals(parentView.getEntityId())) {
			this.getModel().setValue("entrystatus", "B");
		}else {
			String entryStatus = PdsCommonUtils.object2String(parentView.getModel().getDataEntity()
					.get("purlist.entrystatus"), "A");
			this.getModel().setValue("entrystatus", entryStatus);
		}
		this.getModel().setValue("isoffline", PdsCommonUtils.getCustomParamValue(parentView, "isoffline"));
	}

	//价格必填控制：tnd_costdetail必填，其余可选。
	//按计税方式控制不含税或含税价格字段
	private void priceMustInput() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		// All four price fields are first made optional; then only the pair matching the tax type
		// takes mustInput.
		boolean mustInput = false;
		PdsCommonUtils.setFieldMastInput(this.getView(), "price", mustInput);
		PdsCommonUtils.setFieldMastInput(this.getView(), "subprice", mustInput);
		PdsCommonUtils.setFieldMastInput(this.getView(), "taxprice", mustInput);
		PdsCommonUtils.setFieldMastInput(this.getView(), "subtaxprice", mustInput);
		if("tnd_costdetail".equals(parentView.getEntityId())) {
			mustInput = true;
		}
		// For example, a "tnd_costdetail" parent with tax type "2" requires "price" and
		// "subprice", any other tax type requires the tax-inclusive pair, and parents of other
		// types leave all four optional.
		if("2".equals(parentView.getModel().getDataEntity().getString("taxtype"))) {
			PdsCommonUtils.setFieldMastInput(this.getView(), "price", mustInput);
			PdsCommonUtils.setFieldMastInput(this.getView(), "subprice", mustInput);
		}else {
			PdsCommonUtils.setFieldMastInput(this.getView(), "taxprice", mustInput);
			PdsCommonUtils.setFieldMastInput(this.getView(), "subtaxprice", mustInput);
		}
	}

	//保存、提交，给分录设置值
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
		if(opKey.equals("save") || opKey.equals("submit")) {
			setEntryDefaultValue();
		}
	}
	
	private void setEntryDefaultValue() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return;
		}
		if(!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		// The ids set in setDefaultValue are copied onto every main-entry row; sub-entry rows are
		// not touched.
		long projectId = this.getModel().getDataEntity().getLong("projectid.id");
		long purlistId = this.getModel().getDataEntity().getLong("purlistid.id");
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		for(DynamicObject row : rows) {
			row.set("project", projectId);
			row.set("purlist", purlistId);
		}
	}
	
	/**
	 * 计算分录金额，处理基本业务逻辑
	 */
	protected void calcEntryAmount(final String entityName, final String entityType) {
		if(isChanging) {
			return;
		}
		// The flag is cleared only after the extension plugin returns.
		isChanging = true;
		ExtPluginContext context = new ExtPluginContext();
		context.setView(getView());
		context.setEntityId(entityName);
		context.setEntryEntityId(entityType);
		ExtPluginFactory.executeExtplugin(PdsCostDetailCalcEntryAmount.class.getSimpleName(), context, true);
		isChanging = false;
	}
	
	//设置是否调整是否可编辑
	public void setIsChangedEnable() {
		// In the isTnd case, the adjust flags are locked on all rows (index -1) and "issupplier"
		// is true; in every other case "issupplier" is false.
		if(PdsCommonUtils.isTnd(this.getView(), false)) {
			this.getView().setEnable(false, -1, "ischanged", "subischanged");
			this.getModel().setValue("issupplier", true);
		}else {
			this.getModel().setValue("issupplier", false);
		}
	}
	
	//不允许删除不可调整的预置分录
	@Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String appId = this.getView().getFormShowParameter().getAppId();	
        // In the "src" app any row may be deleted.
        if(StringUtils.equals(appId, "src")) {	// src应用不控制
        	return;
        }
        String fieldName;
        // Only the two cost entries are checked, each against its own adjust flag; deletions from
        // other entries pass.
        switch (e.getEntryProp().getName()) {
        case "entryentity":
            fieldName = "ischanged";
            break;
        case "subentryentity":
            fieldName = "subischanged";
            break;
        default:
            return;
        }
        int[] rowIndexs = e.getRowIndexs();
        StringBuilder sb = new StringBuilder();
        // Collects the 1-based number of each selected row that is not adjustable; deleting rows 0
        // and 2 when only row 2 is fixed lists "第 3 行".
        for (int index : rowIndexs) {
            boolean isChanged = (boolean) this.getModel().getValue(fieldName, index);
            if (!isChanged) {
                sb.append(ResManager.loadKDString("第 ", "PdsCostDetailCompEdit_0", "scm-pds-formplugin", new Object[0])).append(index + 1)
                        .append(ResManager.loadKDString(" 行", "PdsCostDetailCompEdit_1", "scm-pds-formplugin", new Object[0])).append("\t");
            }
        }
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("请勿删除采购方预置且不允许修改的分录。", "PdsCostDetailCompEdit_2", "scm-pds-formplugin", new Object[0]),
                    sb.toString(), MessageTypes.Default);
            // One fixed row cancels the whole deletion, including the allowed rows.
            e.setCancel(true);
        }
    }
	
    public void afterAddRow(AfterAddRowEventArgs e) {
    	String fieldName;
		if(Objects.equals(e.getEntryProp().getName(), "entryentity")) {
			fieldName = "ischanged";
		}else if(Objects.equals(e.getEntryProp().getName(),"subentryentity")){
			fieldName = "subischanged";
		}else {
			return;
		}
    	RowDataEntity[] rowEntitys = e.getRowDataEntities();
    	if(rowEntitys.length == 0) {
    		return;
    	}
    	for (RowDataEntity rowDataEntity : rowEntitys) {    //设置调整为true。
    		// New rows are marked adjustable, so beforeDeleteRow lets them be deleted later.
    		this.getModel().setValue(fieldName, true, rowDataEntity.getRowIndex());
    	}
    }
}
