/*
 * Edits a sort-order string of up to five fields for a chosen business object. On new data it
 * copies the "bizobject" and "orderby" custom parameters into the model and splits the string into
 * field and descending pairs. Each change to a pair rebuilds "orderby", and changing the business
 * object reloads the field lists and clears every pair. A successful confirm or returndata
 * operation sends "orderby" back to the parent form.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 设置排序规则的界面插件
 */
public class PdsGetOrderbyEdit extends AbstractFormPlugin {

	/**
	 * Set only while clearFieldValue resets the pairs, so propertyChanged does not rebuild
	 * "orderby" after each single reset.
	 */
	private boolean isChanging = false;

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		setDefaultValue();
	}

	private void setDefaultValue() {
		String bizObjectId = PdsCommonUtils.object2String(PdsCommonUtils.getCustomParamValue(getView(), "bizobject"), "");
		getModel().setValue("bizobject", bizObjectId);
		String orderByStr = PdsCommonUtils.object2String(PdsCommonUtils.getCustomParamValue(getView(), "orderby"), "");
		getModel().setValue("orderby", orderByStr);
		if (orderByStr.length() > 0) {
			// For example, "number desc,name" gives orderby1 = number with desc1 = true and
			// orderby2 = name; any second space-separated token marks descending, whatever its
			// text.
			String[] orderBys = orderByStr.split("\\,");
			for (int i = 0; i < orderBys.length; i++) {
				String[] orderBy = orderBys[i].split("\\ ");
				getModel().setValue("orderby" + (i + 1), orderBy[0]);
				if (orderBy.length > 1)
					getModel().setValue("desc" + (i + 1), true);
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();

		switch (key) {
		case "bizobject": // 业务对象改变
			setBaseDataCombListValue();
			clearFieldValue();
			break;
		case "orderby1": // 排序字段1改变
		case "orderby2": // 排序字段2改变
		case "orderby3": // 排序字段3改变
		case "orderby4": // 排序字段4改变
		case "orderby5": // 排序字段5改变
		case "desc1": // 是否降序1改变
		case "desc2": // 是否降序2改变
		case "desc3": // 是否降序3改变
		case "desc4": // 是否降序4改变
		case "desc5": // 是否降序5改变
			if (!isChanging) {
				getModel().setValue("orderby", getOrderbyString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setBaseDataCombListValue();
	}

	private void setBaseDataCombListValue() {
		// A blank number means no business object is chosen, and the field lists are left as they
		// are.
		String entityName = getView().getModel().getDataEntity().getString("bizobject.number");

		if (StringUtils.isBlank(entityName)) {
			return;
		}

		for (int i = 1; i <= 5; i++) {
			PdsCommonUtils.setCombListValue(getView(), entityName, "orderby" + i);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);

		OperationResult result = args.getOperationResult();
		if (null != result && result.isSuccess() && ("confirm".equals(args.getOperateKey())
				|| "returndata".equals(args.getOperateKey()))) {
			returnData();
		}

	}

	private void returnData() {
		// 回传值到请求窗体
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("orderby", getModel().getDataEntity().getString("orderby"));
		getView().returnDataToParent(returnData);
	}

	private String getOrderbyString() {
		// The set drops repeated fields: if orderby1 and orderby3 are both "name", only the first
		// is kept, together with its own desc flag.
		Set<String> fieldSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();

		for (int i = 1; i <= 5; i++) {
			String orderBy = getModel().getDataEntity().getString("orderby" + i);
			if (!StringUtils.isBlank(orderBy) && fieldSet.add(orderBy)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(orderBy);
				// With orderby1 = number (desc1 on) and orderby2 = name, the result is "number
				// desc,name", the same form that setDefaultValue parses.
				if (getModel().getDataEntity().getBoolean("desc" + i)) {
					sb.append(' ').append("desc");
				}
			}
		}
		return sb.toString();
	}

	private void clearFieldValue() {
		isChanging = true;

		for (int i = 1; i <= 5; i++) {
			getModel().setValue("orderby" + i, null);
			getModel().setValue("desc" + i, 0);
		}
		// The combined string is cleared last, after all pairs, while isChanging still blocks
		// rebuilding.
		getModel().setValue("orderby", null);
		isChanging = false;
	}

}
