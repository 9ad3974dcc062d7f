/*
 * Edits a component configuration whose entry lists every property of the component's entity with
 * display and behaviour flags. Choosing a business node refreshes the operation combo and may
 * replace the component with one registered under that node. Choosing a component, or clicking
 * reloadfield, rebuilds the field entry from the entity metadata. Flags already set for a field
 * are kept across the rebuild.
 */
package kd.scm.pds.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class PdsCompConfigEdit extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The reloadfield toolbar button only works if the tbmain toolbar exists and gets this
		// listener.
		Toolbar toolBar = (Toolbar) this.getControl("tbmain");
		if (null != toolBar) {
			toolBar.addItemClickListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Loads the operation combo for the saved business node before data is shown, so an
		// existing operate value has items to match.
		this.setOperateListValue(this.getModel().getDataEntity()
				.getDynamicObject("biznode"));
		PdsCommonUtils.setIsvId(getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// 如果变更组件字段
		if ("component".equals(proName)) {
			ChangeData[] changeData = e.getChangeSet();
			// Only the first change record is read; a DynamicObject value rebuilds fields, while a
			// cleared component empties the field entry.
			Object newVal = changeData[0].getNewValue();
			if (null != newVal && newVal instanceof DynamicObject) {
				this.reloadField();
			} else {
				Map<String, String> propertiesLinkMap = new HashMap<String, String>(1 /* capacity */);
				this.createEntryData(propertiesLinkMap);
			}
		} else if ("biznode".equals(proName)) {
			ChangeData[] changeData = e.getChangeSet();
			Object newVal = changeData[0].getNewValue();
			DynamicObject bizNode = null;
			if (null != newVal && newVal instanceof DynamicObject) {
				bizNode = (DynamicObject) newVal;
			}
			// The component is re-chosen before the operation list is reloaded, both from the same
			// node (null when cleared).
			setComponentByBizNode(bizNode);
			setOperateListValue(bizNode);
		}
	}

	/**
	 * With no node, the combo items and the operate value are both cleared; otherwise items come
	 * from the node's bizobject.
	 */
	private void setOperateListValue(DynamicObject bizNode) {
		if (null == bizNode) {
			ComboEdit entityOpCombo = (ComboEdit) this.getView().getControl("operate");
			entityOpCombo.setComboItems(new ArrayList<>());
			this.getModel().setValue("operate", "");
		} else {
			PdsCommonUtils.setOperateListValue(this.getView(),
					bizNode.getDynamicObject("bizobject"), "operate");
		}
	}

	/**
	 * A null node clears component. With a node, nothing changes if there is no component or it is
	 * already registered under that node. Otherwise it switches to the pds_compreg record under
	 * the node with the same bizobject number, or to "" if none exists.
	 */
	private void setComponentByBizNode(DynamicObject bizNode) {
		IDataModel model = this.getModel();
		Object bidCompId = "";
		if (null != bizNode) {
			DynamicObject component = model.getDataEntity().getDynamicObject(
					"component");
			if (null == component) {
				return;
			}
			QFilter queryFilter = new QFilter("id", "=", component.getPkValue());
			queryFilter.and("biznode", "=", bizNode.getPkValue());
			boolean isExists = QueryServiceHelper.exists("pds_compreg",
					new QFilter[] { queryFilter });
			if (isExists) {
				return;
			}
			DynamicObject bizObject = component.getDynamicObject("bizobject");
			if (null == bizObject) {
				return;
			}
			String number = bizObject.getString("number");
			QFilter filter1 = new QFilter("biznode", "=", bizNode.getPkValue());
			filter1.and("bizobject.number", "=", number);

			DynamicObject bidComp = QueryServiceHelper.queryOne("pds_compreg", "id",
					new QFilter[] { filter1 });

			if (null != bidComp) {
				bidCompId = bidComp.get("id");
			}
		}
		model.setValue("component", bidCompId);
	}

	/**
	 * Clears the entry, then fills fieldid and fieldname per map entry with row indexes 0, 1, 2…
	 * in map iteration order.
	 */
	private void createEntryData(Map<String, String> propertiesLinkMap) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData("entryentity");
		int i = 0;

		TableValueSetter ts = new TableValueSetter(new String[] {});

		for (Map.Entry<String, String> propertyEntry : propertiesLinkMap.entrySet()) {
			ts.set("fieldid", propertyEntry.getKey(), i);
			ts.set("fieldname", propertyEntry.getValue(), i);
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("reloadfield".equals(itemKey)) {
			this.reloadField();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("重新加载字段成功。", "PdsCompConfigEdit_0", "scm-pds-formplugin",
							new Object[0]));
		}
	}

	/**
	 * Per-field flag names copied from existing rows on reload, or set to false for new rows.
	 */
	protected static final String[] pros = new String[] { "isvisible", "iseditable", "ismustinput",
			"isexport", "isimport", "iswriteback", "isclearup", "iswfhidden"};

	/**
	 * Rebuilds the field entry from the component's entity properties, keeping the saved
	 * displayname, flags and row id of any field that already had a row.
	 */
	private void reloadField() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject data = model.getDataEntity(true);
		// 当前组件
		DynamicObject component = data.getDynamicObject("component");
		if (null == component) {
			return;
		}
		
		// 当前entry
		DynamicObjectCollection cols = data.getDynamicObjectCollection("entryentity");

		// 以前设置的东西
		Map<String, DynamicObject> field_objMap = new HashMap<String, DynamicObject>(16);

		// Rows are indexed by fieldid; if two rows share an id, the later one wins.
		for (int i = 0; i < cols.size(); i++) {
			DynamicObject col = cols.get(i);
			String fieldId = col.getString("fieldid");
			field_objMap.put(fieldId, col);
		}
		DynamicObject bizObj = component.getDynamicObject("bizobject");
		String entityKey = bizObj.getString("number");
		Map<String, String> propertiesLinkMap = PdsMetadataUtil.getProMap(entityKey);
		// Old rows are captured in field_objMap before deletion, since their settings are copied
		// from there below.
		model.deleteEntryData("entryentity");
		int i = 0;
		TableValueSetter ts = new TableValueSetter(new String[] {});
		for (Map.Entry<String, String> propertyEntry : propertiesLinkMap.entrySet()) {
			String proKey = propertyEntry.getKey();
			ts.set("fieldid", proKey, i);
			ts.set("fieldname", propertyEntry.getValue(), i);
			DynamicObject obj = field_objMap.get(proKey);

			if (null != obj) {
				// 如果存在，取存在的配置数据
				ts.set("displayname", obj.get("displayname"), i);

				for (String pro : pros) {
					ts.set(pro, obj.get(pro), i);
				}
				// Reusing the old id keeps the configuration row's identity for fields that
				// already existed.
				ts.set("id", obj.getPkValue(), i);
			} else {
				// Newly found fields start with every flag false, so they are hidden, read-only
				// and optional until configured.
				for (String pro : pros) {
					ts.set(pro, Boolean.valueOf(false), i);
				}
			}
			i++;
		}
		
		model.batchCreateNewEntryRow("entryentity", ts);
		
	}

}
