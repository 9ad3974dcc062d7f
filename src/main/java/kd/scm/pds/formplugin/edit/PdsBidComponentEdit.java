/*
 * Drives a business component page opened from a parent bill. After data binds, it records an
 * origin code and the parent's entity key and statuses, and picks a component configuration from
 * the parent's data. It stores that configuration's id in compconfigid, applies each configured
 * field's visibility, caption, editability and must-input setting, then marks the model unchanged.
 * Before an operation, it compares the operation key with the configuration's operation ("submit"
 * when none is set). On a match it runs the configuration's must-input validator and cancels the
 * operation with its message on failure. Subclasses can override the protected hooks that supply
 * parent data, grouping keys and the value function.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.function.IGetValFunction;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.PdsMustInputValidatorData;
import kd.scm.pds.common.validator.PdsMustInputValidatorFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务组件编辑页
 */
public class PdsBidComponentEdit extends AbstractBillPlugIn {

	private static Log log = LogFactory.getLog(PdsBidComponentEdit.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		// An empty configured operation is compared as "", which any non-empty operate key fails,
		// so the check below is then skipped.
		String configOperate = this.getValidateOpreate();
		if (opKey.equals(configOperate)) {
			StringBuilder validateMsg = new StringBuilder();
			this.validateMustInputPro(validateMsg);
			// Only a non-empty message cancels; when no validator is registered for the
			// configuration nothing is appended and the operation continues.
			if (validateMsg.length() > 0) {
				args.setCancel(true);
				args.setCancelMessage(validateMsg.toString());
				return;
			}
		}
	}

	/**
	 * Returns "" when the model has no data or compconfigid is blank; otherwise loads the
	 * pds_compconfig record by the numeric id and returns its operate value, falling back to
	 * "submit" when that value is blank.
	 */
	protected String getValidateOpreate() {
		String operate = "";
		if (!this.getModel().isDataLoaded()) {
			return operate;
		}

		Object compConfigId = this.getModel().getValue("compconfigid");
		if (null == compConfigId || String.valueOf(compConfigId).trim().length() == 0) {
			return operate;
		}
		DynamicObject compConfig = BusinessDataServiceHelper.loadSingle(
				Long.parseLong(compConfigId.toString()), "pds_compconfig");
		String compOperate = compConfig.getString("operate");
		if (null != compOperate && compOperate.trim().length() > 0) {
			operate = compOperate;
		} else {
			operate = "submit";
		}
		return operate;
	}

	protected void validateMustInputPro(StringBuilder validateMsg) {
		Object compConfigId = this.getModel().getValue("compconfigid");
		if (null == compConfigId || String.valueOf(compConfigId).trim().length() == 0) {
			return;
		}
		DynamicObject data = this.getModel().getDataEntity(true);
		Map<String, String> mustInputProMap = PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId);
		// The validator is chosen per configuration id; a null result means no must-input check
		// for this configuration.
		ISrcValidator validator = PdsMustInputValidatorFactory.getService(compConfigId);
		IFormView view = getView();
		if (null != validator) {
			PdsMustInputValidatorData validatorData = new PdsMustInputValidatorData();

			validatorData.setBillObj(data);
			validatorData.setMustInputProMap(mustInputProMap);
			validatorData.setBizObject(view.getEntityId());
			validatorData.setView(view);

			validator.validate(validatorData);

			// Only the first failure stops here; the message is handed back to beforeDoOperation,
			// which turns it into the cancel message.
			if (!validatorData.isSucced()) {
				validateMsg.append(validatorData.getMessage());
				return;
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// setFieldsCtr must run before any operation check, because it fills compconfigid, which
		// getValidateOpreate and validateMustInputPro read.
		setAppId();
		setFieldsCtr();
		setParentInfo();
		// The values set above are programmatic, so the changed flag is cleared; otherwise closing
		// an untouched page would look like it has unsaved edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 给组件单据‘来源’这个属性赋值 如果父页面是采购的单据就是普通采购提交的信息。如果父页面是招标的，那么来源应该是招标提交的信息。
	 **/
	private void setAppId() {
		IFormView parentView = this.getView().getParentView();
		if (!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}
		// Parent app id "tnd" gives origin "2"; any other app id, including null, gives "1".
		String appId = parentView.getModel().getDataEntityType().getAppId();
		if (StringUtils.equals(appId, "tnd")) {
			this.getModel().setValue("origin", "2");
		} else {
			this.getModel().setValue("origin", "1");
		}
	}

	/**
	 * 获取父页面的一些字段的信息
	 **/
	private void setParentInfo() {
		IFormView parentView = this.getView().getParentView();
		if (!PdsCommonUtils.isValidBillType(parentView)) {
			return;
		}

		// Failures while reading parent statuses are logged and ignored so the page still opens.
		try {
			this.getModel().setValue("pentitykey", parentView.getEntityId());
			this.getModel().setValue("pbillstatus",
					this.getView().getParentView().getModel().getDataEntity().getString("billstatus"));
			this.getModel().setValue("pbizstatus",
					parentView.getModel().getDataEntity().getString("bizstatus"));
		} catch (Exception e) {
			log.warn("setParentInfo setValue failed", e);
		}
	}

	/** 根据配置单据设置字段可见性，必填等信息 */
	private void setFieldsCtr() {
		// The configuration is matched from the parent's data entity, this page's entity id, the
		// grouping keys and the value function; the hooks below supply the last three.
		String compKey = this.getView().getEntityId();
		DynamicObject obj = this.getObjData();
		List<String> matchProList = this.getGroupPros();
		DynamicObject compConfig = PdsCompConfigUtil.getCompConfig(obj, compKey, matchProList,
				getFunction());
		IDataModel model = this.getModel();
		// With no matching configuration, compconfigid is cleared, no field settings are applied
		// and the must-input check is skipped later.
		if (null == compConfig) {
			model.setValue("compconfigid", "");
			return;
		}
		// The same primary key goes into both compconfigid and comppageconfig.
		model.setValue("compconfigid", compConfig.getPkValue());
		model.setValue("comppageconfig", compConfig.getPkValue());

		IFormView view = this.getView();
		// 取得所有属性
		Map<String, String> propertiesMap = PdsMetadataUtil.getProMap(compKey);
		DynamicObjectCollection cols = compConfig.getDynamicObjectCollection("entryentity");
		for (DynamicObject col : cols) {
			String fieldId = col.getString("fieldid");
			if (null == fieldId || null == propertiesMap.get(fieldId)) {
				// 如果配置中的字段在模型中不存在，那么跳过不处理
				continue;
			}
			// A dotted id such as "entry.qty" gives entryKey "entry" and fieldKey "qty"; a plain
			// id such as "qty" leaves entryKey null.
			String[] fieldKeys = fieldId.split("\\.");
			String fieldKey = null;
			String entryKey = null;
			if (fieldKeys.length > 1) {
				entryKey = fieldKeys[0];
				fieldKey = fieldKeys[1];
			} else {
				fieldKey = fieldId;
			}
			// 界面控件
			boolean isVisible = col.getBoolean("isvisible");
			// Visibility is applied first; an invisible field skips the caption, editability and
			// must-input settings.
			view.setVisible(isVisible, new String[]{fieldKey});
			if (!isVisible) {
				continue;
			}
			//隐藏字段
			if (isApprovalPage() && col.getBoolean("iswfhidden")) {
				view.setVisible(false, new String[]{fieldKey});
				continue;
			}

			// 设置组件显示界面名称
			String displayname = col.getString("displayname");
			// An empty displayname keeps the control's existing caption; only FieldEdit controls
			// get a new one.
			if (!StringUtils.isEmpty(displayname)) {
				Control control = this.getControl(fieldKey);
				if (control instanceof FieldEdit) {
					((FieldEdit) control).setCaption(new LocaleString(displayname));
				}
			}

			// 是否可以编辑
			boolean isEditable = col.getBoolean("iseditable");
			if (null != entryKey) {
				// 如果分录
				setEntryEnable(entryKey, fieldKey, isEditable);
			} else {
				view.setEnable(Boolean.valueOf(isEditable), new String[]{fieldKey});
			}

			// 是否必填
			boolean isMustinput = col.getBoolean("ismustinput");
			if (null != entryKey) {
				// Entry fields take must-input through the grid identified by the entry key;
				// header fields take it through their own FieldEdit control.
				EntryGrid entry = (EntryGrid) this.getControl(entryKey);
				entry.setMustInput(fieldKey, isMustinput);
			} else {
				Control control = this.getControl(fieldKey);
				if (control instanceof FieldEdit) {
					((FieldEdit) control).setMustInput(isMustinput);
				} else if (control instanceof AttachmentPanel) {
				}
			}
		}
	}

	private void setEntryEnable(String entryKey, String fieldKey, boolean isEditable) {
		// Applies the editable flag with row index -1 and the field key.
		this.getView().setEnable(Boolean.valueOf(isEditable), -1, new String[]{fieldKey});
	}

	/**
	 * Returns null when there is no parent view or the session no longer holds a view with the
	 * parent's page id; otherwise returns the parent's data entity, which setFieldsCtr matches
	 * against.
	 */
	protected DynamicObject getObjData() {
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return null;
		}

		String pageId = this.getView().getParentView().getPageId();

		parentView = SessionManager.getCurrent().getView(pageId);
		if (null == parentView) {
			return null;
		}
		return parentView.getModel().getDataEntity();
	}

	protected List<String> getGroupPros() {
		return PdsCompConfigUtil.getGroupKeys();
	}

	/**
	 * Combines the special field and special bill sets, each from its own overridable hook, into
	 * the value function used for configuration matching.
	 */
	protected IGetValFunction getFunction() {
		return PdsCompConfigUtil.getFunction(this.getSpecialFields(), this.getSpecialBills());
	}

	protected Set<String> getSpecialFields() {
		return PdsCompConfigUtil.getSpecialFields();
	}

	protected Set<String> getSpecialBills() {
		return PdsCompConfigUtil.getSpecialBills();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns on the data-change check at close, which is why afterBindData resets the changed
		// flag.
		e.setSkipNoField(true);
		e.setCheckDataChange(true);
	}

	/** 是否为审批流界面 */
	private boolean isApprovalPage() {
		// True only when the parent view's custom parameters hold a taskid whose string form is
		// non-empty.
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return false;
		}

		FormShowParameter formShowParameter = parentView.getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if (customParams == null) {
			return false;
		}

		Object taskId = customParams.get("taskid");
		if (taskId != null && !"".equals(String.valueOf(taskId))) {
			return true;
		}
		return false;
	}

}
