/*
 * Form plugin for a dialog that edits one data-source row. It seeds the model from the
 * "initValues" custom parameter, builds combo lists for the target key, source key, main key and
 * target field by scanning the business objects named in the other custom parameters, and cascades
 * clears and defaults when key fields change. On btnok it validates, hands a map back to the
 * parent view and closes. The page cache carries state between events: a loaded-once flag for the
 * sub-entries and a cached target map with the object it was scanned from. afterCreateNewData
 * fills values before beforeBindData and afterBindData read them.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsTargetScanUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

import org.apache.commons.lang3.StringUtils;

public class PdsDataSourceEditDlg extends AbstractFormPlugin {

	/**
	 * Set to "1" once the three sub-entries have been loaded from initValues, so a later
	 * afterBindData on the same page does not load them again over the user's edits.
	 */
	private static final String PC_SUB_ENTRY_LOADED = "pds_dlg_sub_entry_loaded";
	/**
	 * Holds JSON of a map from target key to "type#name", written by refreshTargetKeyItems and
	 * read back by findTargetByKey.
	 */
	private static final String PC_DLG_TARGET_MAP = "pds_dlg_target_map";
	/**
	 * The business object the cached target map was scanned from; findTargetByKey uses the map
	 * only while this equals the current scan object.
	 */
	private static final String PC_DLG_SCAN_BIZ = "pds_dlg_scan_biz";
	/**
	 * Compared case-insensitively against the operate key in beforeDoOperation.
	 */
	private static final String OP_OK = "btnok";
	private static final String I18N_MODULE = "scm-pds-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The null check lets the form run without an orderby control; when present it must be a
		// BasedataEdit for the cast to hold.
		BasedataEdit orderby = (BasedataEdit) this.getControl("orderby");
		if (orderby != null) {
			orderby.addBeforeF7SelectListener(this::beforeOrderByF7Select);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.applyInitValues();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// srcbizobject is read from the model here, already filled by applyInitValues, so the
		// filter grid is bound to the initial source object and its saved "condition" JSON.
		Object rawInit = this.getView().getFormShowParameter().getCustomParam("initValues");
		if (rawInit instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> init = (Map<String, Object>) rawInit;
			String srcBizNum = PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"));
			String condJson = PdsDataSourceEditHelper.toStr(init.get("condition"));
			PdsDataSourceEditHelper.bindFilterGridAndApplyJson(this.getView(), srcBizNum, condJson);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Target key items come first because they cache the target map, and
		// refreshTargetFieldItems further down reads targettype and targetkey.
		this.refreshTargetKeyItems();
		String srcBizNumForFill = PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"));
		this.refreshSourceKeyItems(srcBizNumForFill);
		this.refreshMainKeyItems();
		// The parent object is always "bizobject", while the main bill falls back to "bizobject"
		// when "mainobject" is blank, matching onEntryTargetFieldChanged.
		String parentBizForFill = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		String mainBillForFill = (String) this.getView().getFormShowParameter().getCustomParam("mainobject");
		if (StringUtils.isBlank(mainBillForFill)) {
			mainBillForFill = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		}
		PdsDataSourceCascadeHelper.fillSrcBizObjectCombos(this.getView(), srcBizNumForFill);
		PdsDataSourceCascadeHelper.fillMainBillCombos(this.getView(), this.getView().getPageCache(), parentBizForFill);
		this.refreshTargetFieldItems();
		// Sub-entries, derived types and the attachment field list are built only on the first
		// bind of this page.
		if (!"1".equals(this.getView().getPageCache().get(PC_SUB_ENTRY_LOADED))) {
			Object rawInit = this.getView().getFormShowParameter().getCustomParam("initValues");
			if (rawInit instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> init = (Map<String, Object>) rawInit;
				IDataModel model = this.getModel();
				PdsDataSourceEditHelper.loadSubEntryFromJson(model, this.getView(), "entry_match",
						PdsDataSourceEditHelper.toStr(init.get("match_json")), PdsDataSourceConstant.MATCH_FIELDS);
				PdsDataSourceEditHelper.loadSubEntryFromJson(model, this.getView(), "entry_field",
						PdsDataSourceEditHelper.toStr(init.get("field_json")), PdsDataSourceConstant.FIELD_FIELDS);
				PdsDataSourceEditHelper.loadSubEntryFromJson(model, this.getView(), "entry_attach",
						PdsDataSourceEditHelper.toStr(init.get("attach_json")), PdsDataSourceConstant.ATTACH_FIELDS);
			}
			// Runs even without initValues so existing rows get their derived types for the
			// current main bill and source object.
			PdsDataSourceEditHelper.refillEntryFieldDerivedTypes(this.getModel(), mainBillForFill, srcBizNumForFill);
			// A blank source number yields a null type rather than a metadata lookup.
			MainEntityType srcTypeForAtt = StringUtils.isNotBlank(srcBizNumForFill)
					? PdsDataSourceEditHelper.safeGetDataEntityType(srcBizNumForFill) : null;
			PdsDataSourceCascadeHelper.reloadSrcAttFieldItemsMerged(this.getView(), this.getModel(), srcTypeForAtt);
			this.getView().getPageCache().put(PC_SUB_ENTRY_LOADED, "1");
		}
		// Clears the changed flag so the values set programmatically during binding are not
		// reported as unsaved edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change-set entry is read, both for the new value and, in the entry
		// handlers, for the row index.
		Object newVal = e.getChangeSet()[0].getNewValue();
		switch (name) {
		case "targetkey":
			this.onTargetKeyChanged(PdsDataSourceEditHelper.toStr(newVal));
			break;
		case "srcbizobject":
			this.onSrcBizObjectChanged(newVal);
			break;
		case "targetfield":
			this.onEntryTargetFieldChanged(e, PdsDataSourceEditHelper.toStr(newVal));
			break;
		case "sourcefield":
			this.onEntrySourceFieldChanged(e, PdsDataSourceEditHelper.toStr(newVal));
			break;
		case "queryfield":
		case "valuefield":
			this.onEntryMatchFieldChanged(e, name, newVal);
			break;
		// Changing the source entry re-merges the attachment field items for the current source
		// object's type.
		case "srcentrykey":
			PdsDataSourceCascadeHelper.reloadSrcAttFieldItemsMerged(this.getView(), this.getModel(), PdsDataSourceEditHelper
					.safeGetDataEntityType(PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"))));
			break;
		default:
			break;
		}
	}

	private void onEntryTargetFieldChanged(PropertyChangedArgs e, String newTargetValue) {
		// A negative row index means the change came from outside an entry row, so there is no row
		// to carry a data type into.
		int row = e.getChangeSet()[0].getRowIndex();
		if (row < 0) {
			return;
		}
		String mainBill = (String) this.getView().getFormShowParameter().getCustomParam("mainobject");
		if (StringUtils.isBlank(mainBill)) {
			mainBill = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		}
		PdsDataSourceEditHelper.carryDatatypeByTargetField(this.getModel(), row, newTargetValue, mainBill);
	}

	private void onEntrySourceFieldChanged(PropertyChangedArgs e, String newSourceValue) {
		int row = e.getChangeSet()[0].getRowIndex();
		if (row < 0) {
			return;
		}
		String srcBizObject = PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"));
		PdsDataSourceEditHelper.carrySrcFieldTypeBySource(this.getModel(), row, newSourceValue, srcBizObject);
	}

	/** Query fields type from the source object and suggest the value field; value fields type from the main bill. */
	private void onEntryMatchFieldChanged(PropertyChangedArgs e, String name, Object newVal) {
		// mainBill here comes from "bizobject" alone, without the "mainobject" fallback used for
		// target fields.
		int row = e.getChangeSet()[0].getRowIndex();
		String mainBill = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		String srcBizObject = PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"));
		PdsDataSourceEditHelper.applyMatchFieldType(this.getView(), row, newVal, "queryfield".equals(name), srcBizObject, mainBill);
		PdsDataSourceEditHelper.updateMatchDegree(this.getModel(), row);
		// Only a query field change links the value field; the cached value-field keys come from
		// the page cache.
		if ("queryfield".equals(name)) {
			PdsDataSourceEditHelper.linkValueFieldByQuery(this.getModel(), row, newVal,
					PdsDataSourceCascadeHelper.readCachedValueFieldKeys(this.getView().getPageCache()), mainBill);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Anything but a FormOperate with key btnok passes through untouched.
		if (!(args.getSource() instanceof FormOperate)) {
			return;
		}
		String key = ((FormOperate) args.getSource()).getOperateKey();
		if (!OP_OK.equalsIgnoreCase(key)) {
			return;
		}
		// Local must-input checks run first; the validator helper runs only when they all pass.
		if (!this.validateMustInput()) {
			args.setCancel(true);
			return;
		}
		List<String> messages = SrcCommonValidatorHelper.validate(this.getModel().getDataEntity(true),
				this.getView().getEntityId(), OP_OK, this.getView());
		// A null or empty list means the data passed; otherwise all messages are joined into one
		// cancel message.
		if (messages != null && !messages.isEmpty()) {
			args.setCancel(true);
			args.setCancelMessage(PdsCommonUtils.list2String(messages));
			return;
		}
		this.returnAndClose();
		// The operation is cancelled even on success, after the data has already been returned and
		// the view closed, so it goes no further.
		args.setCancel(true);
	}

	private void onSrcBizObjectChanged(Object newVal) {
		String newSrcBizNum = PdsDataSourceEditHelper.toBizNumber(newVal);
		// The old source key is cleared before the new list is built so applyDefaultSourceKey
		// works against the new object's candidates.
		this.getModel().setValue("sourcekey", null);
		this.refreshSourceKeyItems(newSrcBizNum);
		this.getModel().setValue("orderby", null);
		this.applyDefaultMainKeyIfBlank();
		// All three sub-entries describe the old source object, so they are emptied rather than
		// remapped.
		this.getModel().deleteEntryData("entry_match");
		this.getModel().deleteEntryData("entry_field");
		this.getModel().deleteEntryData("entry_attach");
		PdsDataSourceCascadeHelper.fillSrcBizObjectCombos(this.getView(), newSrcBizNum);
		// A null JSON binds the filter grid to the new object with no saved condition.
		PdsDataSourceEditHelper.bindFilterGridAndApplyJson(this.getView(), newSrcBizNum, null);
		MainEntityType srcType = StringUtils.isNotBlank(newSrcBizNum)
				? PdsDataSourceEditHelper.safeGetDataEntityType(newSrcBizNum) : null;
		PdsDataSourceCascadeHelper.reloadSrcAttFieldItemsMerged(this.getView(), this.getModel(), srcType);
	}

	private void beforeOrderByF7Select(BeforeF7SelectEvent evt) {
		Object src = this.getModel().getValue("srcbizobject");
		// Without a chosen source object the F7 is cancelled with a tip; otherwise the list is
		// limited to records whose bizobject.id equals the source's primary key.
		if (!(src instanceof DynamicObject)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择数据源业务对象。",
							"PdsDataSourceEditDlg_8", I18N_MODULE));
			evt.setCancel(true);
			return;
		}
		Object pk = ((DynamicObject) src).getPkValue();
		evt.addCustomQFilter(new QFilter("bizobject.id", "=", pk));
	}

	private void applyInitValues() {
		Object raw = this.getView().getFormShowParameter().getCustomParam("initValues");
		if (!(raw instanceof Map)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> init = (Map<String, Object>) raw;
		IDataModel model = this.getModel();
		// endInit sits in finally so the model always leaves init mode even if a setValue throws.
		model.beginInit();
		try {
			this.setIfPresent(model, init, "entryid");
			this.setIfPresent(model, init, "targetkey");
			this.setIfPresent(model, init, "targettype");
			this.setIfPresent(model, init, "targetname");
			this.setIfPresent(model, init, "valuetype");
			this.setIfPresent(model, init, "srcbizobject");
			this.setIfPresent(model, init, "extplugin");
			// orderby and sourcekey are set after srcbizobject, whose propertyChanged handler
			// clears both.
			this.setIfPresent(model, init, "orderby");
			this.setIfPresent(model, init, "sourcekey");
			this.setIfPresent(model, init, "mainkey");
			this.setIfPresent(model, init, "sourceenable");
			this.setIfPresent(model, init, "entrytype");
		} finally {
			model.endInit();
		}
	}

	private void setIfPresent(IDataModel model, Map<String, Object> init, String key) {
		Object v = init.get(key);
		// Null or absent keys are skipped, leaving the model's current value; a present value is
		// passed to setValue unchanged.
		if (v != null) {
			model.setValue(key, v);
		}
	}

	private String getScanBizObject() {
		String entryType = (String) this.getView().getFormShowParameter().getCustomParam("entrytype");
		// Entry type "3" scans the main object, "1" and "2" scan the business object, and any
		// other value yields null, which empties the target list and makes findTargetByKey return
		// null.
		if ("3".equals(entryType)) {
			return (String) this.getView().getFormShowParameter().getCustomParam("mainobject");
		}
		if ("1".equals(entryType) || "2".equals(entryType)) {
			return (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		}
		return null;
	}

	private void refreshTargetKeyItems() {
		String bizObj = this.getScanBizObject();
		if (StringUtils.isBlank(bizObj)) {
			// Both cache keys are removed along with the list so findTargetByKey cannot match a
			// stale map.
			setComboItems("targetkey", new ArrayList<ComboItem>());
			this.getView().getPageCache().remove(PC_DLG_TARGET_MAP);
			this.getView().getPageCache().remove(PC_DLG_SCAN_BIZ);
			return;
		}
		List<PdsTargetScanUtils.PdsTarget> targets = PdsTargetScanUtils.scanTargetsDirect(bizObj);
		String entryType = (String) this.getView().getFormShowParameter().getCustomParam("entrytype");
		// For entry types "1" and "2" only targets of type "1" or "2" are offered.
		boolean filterEntryAndAttach = "1".equals(entryType) || "2".equals(entryType);
		List<ComboItem> items = new ArrayList<ComboItem>(targets.size());
		// Sized so the map need not grow at the default 0.75 load factor, e.g. 30 targets give 30
		// / 0.75 + 1 = 41.
		Map<String, String> targetMap = new HashMap<String, String>((int) (targets.size() / 0.75f + 1));
		for (PdsTargetScanUtils.PdsTarget t : targets) {
			if (PdsDataSourceEditHelper.shouldSkipTreeNode(t.getKey(), t.getName())) {
				continue;
			}
			if (filterEntryAndAttach && !"1".equals(t.getType()) && !"2".equals(t.getType())) {
				continue;
			}
			// The label shows name and key, e.g. name "Items" with key "entry" becomes
			// "Items(entry)"; the stored value is the bare key.
			items.add(PdsDataSourceEditHelper.toComboItem(t.getName() + "(" + t.getKey() + ")", t.getKey()));
			// Stored as "type#name", e.g. "1#Items"; findTargetByKey splits at the first '#', so a
			// name may itself contain '#'.
			targetMap.put(t.getKey(), t.getType() + "#" + t.getName());
		}
		setComboItems("targetkey", items);
		this.getView().getPageCache().put(PC_DLG_SCAN_BIZ, bizObj);
		try {
			// A serialization failure is swallowed; the combo list is already set.
			this.getView().getPageCache().put(PC_DLG_TARGET_MAP,
					SerializationUtils.toJsonString(targetMap));
		} catch (RuntimeException ignore) {
			// ignore
		}
	}

	private void onTargetKeyChanged(String targetKey) {
		// Clearing the target key clears its type and name; an unknown key leaves both as they
		// are.
		if (StringUtils.isBlank(targetKey)) {
			this.getModel().setValue("targettype", null);
			this.getModel().setValue("targetname", null);
			return;
		}
		PdsTargetScanUtils.PdsTarget t = this.findTargetByKey(targetKey);
		if (t == null) {
			return;
		}
		this.getModel().setValue("targettype", t.getType());
		this.getModel().setValue("targetname", t.getName());
		// Type "3" targets use no source or main key, so both are cleared; other types get "id" as
		// main key when it is blank.
		if ("3".equals(t.getType())) {
			this.getModel().setValue("sourcekey", null);
			this.getModel().setValue("mainkey", null);
		} else {
			this.applyDefaultMainKeyIfBlank();
		}
		// Must run after targettype is set, since the target field list is built only for type
		// "1".
		this.refreshTargetFieldItems();
		String srcBizNumber = PdsDataSourceEditHelper.toBizNumber(this.getModel().getValue("srcbizobject"));
		// A default source key is applied only when a source object is chosen and the target is
		// not type "3".
		if (StringUtils.isBlank(srcBizNumber)
				|| "3".equals(t.getType())) {
			return;
		}
		PdsDataSourceEditHelper.applyDefaultSourceKey(this.getModel(), srcBizNumber);
	}

	private PdsTargetScanUtils.PdsTarget findTargetByKey(String targetKey) {
		String bizObj = this.getScanBizObject();
		if (StringUtils.isBlank(bizObj) || StringUtils.isBlank(targetKey)) {
			return null;
		}
		String cachedBiz = this.getView().getPageCache().get(PC_DLG_SCAN_BIZ);
		// The cached map is used only when it was scanned from the same object; any miss, parse
		// error or malformed value falls through to a direct scan.
		if (Objects.equals(bizObj, cachedBiz)) {
			String cachedJson = this.getView().getPageCache().get(PC_DLG_TARGET_MAP);
			if (StringUtils.isNotBlank(cachedJson)) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, String> map = SerializationUtils.fromJsonString(cachedJson,
							Map.class);
					String val = map == null ? null : map.get(targetKey);
					if (val != null) {
						int idx = val.indexOf('#');
						// idx > 0 requires a non-empty type before '#', e.g. "1#Items" yields type
						// "1" and name "Items".
						if (idx > 0) {
							return new PdsTargetScanUtils.PdsTarget(val.substring(0, idx), targetKey,
									val.substring(idx + 1));
						}
					}
				} catch (RuntimeException ignore) {
					// ignore
				}
			}
		}
		return PdsDataSourceEditHelper.findTargetByKeyDirect(bizObj, targetKey);
	}

	private void refreshSourceKeyItems(String srcBizNumber) {
		List<ComboItem> items = PdsDataSourceEditHelper.scanKeyFieldCandidates(srcBizNumber);
		setComboItems("sourcekey", items);
		// The default source key is applied right after the list is replaced, using the same
		// source number.
		PdsDataSourceEditHelper.applyDefaultSourceKey(this.getModel(), srcBizNumber);
	}

	private void refreshMainKeyItems() {
		String bizObj = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		List<ComboItem> items = PdsDataSourceEditHelper.scanKeyFieldCandidatesDirect(bizObj);
		setComboItems("mainkey", items);
		// Main key candidates come from "bizobject" regardless of entry type.
		this.applyDefaultMainKeyIfBlank();
	}

	private void refreshTargetFieldItems() {
		String entryType = (String) this.getView().getFormShowParameter().getCustomParam("entrytype");
		// Entry type "3" never offers target fields.
		if ("3".equals(entryType)) {
			setComboItems("targetfield", new ArrayList<ComboItem>(0));
			return;
		}
		String bizObj = (String) this.getView().getFormShowParameter().getCustomParam("bizobject");
		String mainObj = (String) this.getView().getFormShowParameter().getCustomParam("mainobject");
		String targetType = PdsDataSourceEditHelper.toStr(this.getModel().getValue("targettype"));
		String targetKey = PdsDataSourceEditHelper.toStr(this.getModel().getValue("targetkey"));
		// Target fields are offered only for a type "1" target with both a business object and a
		// target key.
		if (StringUtils.isBlank(bizObj) || !"1".equals(targetType)
				|| StringUtils.isBlank(targetKey)) {
			setComboItems("targetfield", new ArrayList<ComboItem>(0));
			return;
		}
		String scanBill = PdsTargetScanUtils.resolveScannableEntity(bizObj);
		List<ComboItem> items = PdsDataSourceEditHelper.scanFieldItemsOfEntry(scanBill, targetKey);
		// When the entry scan finds nothing, the form layout of the main object is searched for a
		// control whose key is the target key.
		if ((items == null || items.isEmpty()) && StringUtils.isNotBlank(mainObj)) {
			items = this.scanMobTableFieldItems(mainObj, targetKey);
		}
		if (items == null) {
			items = new ArrayList<ComboItem>(0);
		}
		setComboItems("targetfield", items);
	}

	private List<ComboItem> scanMobTableFieldItems(String formNumber, String mobTableKey) {
		if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(mobTableKey)) {
			return new ArrayList<ComboItem>(0);
		}
		FormMetadata form = PdsTargetScanUtils.readFormMetaByFormCategory(formNumber);
		if (form == null) {
			return new ArrayList<ComboItem>(0);
		}
		ControlAp<?> mobTable = this
				.findControlByKey(form.getItems(), mobTableKey);
		if (mobTable == null) {
			return new ArrayList<ComboItem>(0);
		}
		// Only a container control yields fields; a plain control with that key gives an empty
		// list.
		if (mobTable instanceof ContainerAp) {
			return this.collectFieldsFromContainer(
					(ContainerAp<?>) mobTable);
		}
		return new ArrayList<ComboItem>(0);
	}

	/**
	 * Depth-first search in list order: a control is tested before its children, and the first
	 * match wins; an exception inside one subtree is swallowed and the search moves on to the next
	 * sibling. key must be non-null.
	 */
	private ControlAp<?> findControlByKey(List<ControlAp<?>> items,
			String key) {
		if (items == null) {
			return null;
		}
		for (ControlAp<?> item : items) {
			if (item == null) {
				continue;
			}
			if (key.equals(item.getKey())) {
				return item;
			}
			if (item instanceof ContainerAp) {
				try {
					ControlAp<?> found = this
							.findControlByKey(((ContainerAp<?>) item).getItems(), key);
					if (found != null) {
						return found;
					}
				} catch (RuntimeException ignore) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * Flattens a container into combo items: nested containers are recursed into and their fields
	 * appended in place, and children without a key are skipped.
	 */
	private List<ComboItem> collectFieldsFromContainer(ContainerAp<?> container) {
		if (container == null) {
			return new ArrayList<ComboItem>(0);
		}
		List<ControlAp<?>> children;
		try {
			children = container.getItems();
		} catch (RuntimeException e) {
			return new ArrayList<ComboItem>(0);
		}
		if (children == null) {
			return new ArrayList<ComboItem>(0);
		}
		List<ComboItem> list = new ArrayList<ComboItem>(children.size());
		Set<String> seen = new HashSet<String>(children.size());
		for (ControlAp<?> ap : children) {
			if (ap == null) {
				continue;
			}
			if (ap instanceof ContainerAp) {
				list.addAll(this.collectFieldsFromContainer(
						(ContainerAp<?>) ap));
				continue;
			}
			String key = ap.getKey();
			if (StringUtils.isBlank(key)) {
				continue;
			}
			String cls = ap.getClass().getSimpleName();
			// Controls are dropped by substring of their class's simple name, so any class whose
			// name contains one of these words is excluded.
			if (cls.contains("Button") || cls.contains("BarItem") || cls.contains("Tool")
					|| cls.contains("Label") || cls.contains("Icon") || cls.contains("Line")) {
				continue;
			}
			// seen covers only this container's direct children; fields returned from nested
			// containers are added without checking it.
			if (!seen.add(key)) {
				continue;
			}
			Object name = ap.getName();
			// The control's name is the label when present, otherwise the key.
			String text = (name == null) ? key : name.toString();
			list.add(PdsDataSourceEditHelper.toComboItem(text, key));
		}
		return list;
	}

	private void applyDefaultMainKeyIfBlank() {
		Object cur = this.getModel().getValue("mainkey");
		// A non-blank main key is kept; type "3" targets leave it blank; otherwise it defaults to
		// "id".
		if (cur != null && StringUtils.isNotBlank(String.valueOf(cur))) {
			return;
		}
		String targetType = PdsDataSourceEditHelper.toStr(this.getModel().getValue("targettype"));
		if ("3".equals(targetType)) {
			return;
		}
		this.getModel().setValue("mainkey", "id");
	}

	/**
	 * Checks stop at the first failure and show a single tip; valuetype "1" needs source object,
	 * source key and main key, "2" needs an extension plugin, and other values need nothing more.
	 */
	private boolean validateMustInput() {
		IDataModel model = this.getModel();
		if (isBlankStr(model.getValue("targetkey"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择主单据数据标识。", "PdsDataSourceEditDlg_1",
							I18N_MODULE));
			return false;
		}
		String targetName = PdsDataSourceEditHelper.toStr(model.getValue("targetname"));
		if (StringUtils.isBlank(targetName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请录入数据标识名称。", "PdsDataSourceEditDlg_2",
							I18N_MODULE));
			return false;
		}
		if (this.isTargetNameDuplicated(targetName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据标识名称在当前单据中已存在，请改用其他名称。",
							"PdsDataSourceEditDlg_3", I18N_MODULE));
			return false;
		}
		String valueType = PdsDataSourceEditHelper.toStr(model.getValue("valuetype"));
		if ("1".equals(valueType)) {
			if (!(model.getValue("srcbizobject") instanceof DynamicObject)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("取值方式为业务对象时，数据源必录。",
								"PdsDataSourceEditDlg_4", I18N_MODULE));
				return false;
			}
			if (isBlankStr(model.getValue("sourcekey"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("取值方式为业务对象时，数据源关键字段必录。",
								"PdsDataSourceEditDlg_5", I18N_MODULE));
				return false;
			}
			if (isBlankStr(model.getValue("mainkey"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("取值方式为业务对象时，主单据关键字段必录。",
								"PdsDataSourceEditDlg_6", I18N_MODULE));
				return false;
			}
		} else if ("2".equals(valueType)) {
			if (!(model.getValue("extplugin") instanceof DynamicObject)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("取值方式为扩展插件时，扩展插件必录。",
								"PdsDataSourceEditDlg_7", I18N_MODULE));
				return false;
			}
		}
		return true;
	}

	private boolean isTargetNameDuplicated(String targetName) {
		// A missing or non-List parameter means no duplicate check.
		Object raw = this.getView().getFormShowParameter().getCustomParam("existingTargetNames");
		if (!(raw instanceof List)) {
			return false;
		}
		String trimmed = targetName.trim();
		for (Object item : (List<?>) raw) {
			// Comparison is on trimmed strings and is case-sensitive, e.g. " Price " matches
			// "Price"; null items are skipped.
			if (item != null && trimmed.equals(String.valueOf(item).trim())) {
				return true;
			}
		}
		return false;
	}

	private void returnAndClose() {
		Map<String, Object> ret = PdsDataSourceEditHelper.buildReturnDto(this.getView(), this.getModel());
		// Data is returned before the view is closed.
		this.getView().returnDataToParent(ret);
		this.getView().close();
	}

	private void setComboItems(String controlKey, List<ComboItem> items) {
		PdsDataSourceEditHelper.setControlComboItems(this.getView(), controlKey, items);
	}

	private static boolean isBlankStr(Object v) {
		// Any non-null value is checked through String.valueOf, so whitespace-only text counts as
		// blank.
		return v == null || StringUtils.isBlank(String.valueOf(v));
	}
}
