/*
 * Bill plugin for a document template whose body is edited in the rich text control
 * "richtexteditorap" and stored in the "content" field. Before save or submit, the editor text is
 * copied into "content"; after binding and after each operation, the editor is reloaded from it.
 * Choosing a business node or a comparison business object fills the "nodefields" or "compfields"
 * combo with that object's properties, keyed as number$property, and stores the key-to-name map in
 * the page cache. Picking fields in those combos, or a "specialfields" value, inserts label lines
 * of the form "name：{key}" ahead of the editor text, using the cached or configured names.
 */
package kd.scm.pds.formplugin.edit;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class PdsDocTplEdit extends AbstractBillPlugIn {

    public static final String COMPBIZOBJECT = "compbizobject";
    public static final String BILLFIELDS = "billfields";
    public static final String COMPFIELDS = "compfields";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		richTextEditor.setText(" ");
		this.getModel().setValue("content", "");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		PdsCommonUtils.setIsvId(getView());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel dataModel = this.getModel();
		// Content is restored only when it is stored; otherwise the editor keeps its current text.
		if (dataModel.getValue("content") != null) {
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
			richTextEditor.setText(dataModel.getValue("content").toString());
		}

		// Rebuilt on each bind so that the combos and the page cache match the saved node and
		// comparison object.
		Object bizNode = this.getModel().getValue("biznode");
		if(null != bizNode) {
			DynamicObject bizObj = ((DynamicObject) bizNode).getDynamicObject("bizobject");
			setNodeFieldsVal(bizObj, "nodefields");
		}

        Object compBizObject = this.getModel().getValue(COMPBIZOBJECT);
        if(null != compBizObject) {
            setNodeFieldsVal((DynamicObject)compBizObject, COMPFIELDS);
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel Model = this.getModel();
		// Only save and submit pull the editor text into "content"; other operations leave it as
		// it was.
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey){
			case "save":
			case "submit":
				RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
				String text = richTextEditor.getText();
				Model.setValue("content", text);
				break;
			default:break;
		}
	}



	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {	
		IDataModel model = this.getModel();
		super.afterDoOperation(afterDoOperationEventArgs);
		// This runs after every operation, not only save, and reloads the editor whenever
		// "content" holds a value.
		String text = (String) model.getValue("content");
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		if (null != text) {
			richTextEditor.setText(text);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName =  e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read; for the field combos the values are comma-separated
		// key strings.
		Object newVal = changeData[0].getNewValue();
		Object oldVal = changeData[0].getOldValue();
		if("biznode".equals(proName)) {
			// A cleared node, or one that is not a DynamicObject, clears the field selection and
			// removes all combo items.
			if(null != newVal && newVal instanceof DynamicObject) {
				DynamicObject bizNode = (DynamicObject) newVal;
				setNodeFieldsVal(bizNode.getDynamicObject("bizobject"), "nodefields");
			}else {
				this.getModel().setValue("nodefields", null);
				ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl("nodefields");
				if(null != fieldsCombo) {
					fieldsCombo.setComboItems(null);
				}
			}
		}else if("nodefields".equals(proName)) {
			// Only keys added in this change produce label lines; deselecting a field neither
			// inserts nor removes text.
			setValToRichText(newVal, oldVal);
        }else if(COMPBIZOBJECT.equals(proName)) {
            if(null != newVal && newVal instanceof DynamicObject) {
                DynamicObject compBizObject = (DynamicObject) newVal;
                setNodeFieldsVal(compBizObject, COMPFIELDS);
            }else {
                this.getModel().setValue(COMPFIELDS, null);
                ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(COMPFIELDS);
                if(null != fieldsCombo) {
                    fieldsCombo.setComboItems(null);
                }
            }
        }else if(COMPFIELDS.equals(proName)) {
            setValToRichText(newVal, oldVal);
        }else if("specialfields".equals(proName)) {
			// String.valueOf turns a null new value into the text "null", which is then looked up
			// and inserted like any other value.
			String combName = getCombName(proName, String.valueOf(newVal));
			setRichText(String.valueOf(newVal), combName);
		}
	}
	


	/***
	 * 获取插入标签值操作,并且赋值
	 * @param newVal
	 * @param oldVal
	 */
	private void setValToRichText(Object newVal, Object oldVal) {
		// The new label lines are built first and the current editor text is appended after them,
		// so they appear at the top. Example: old value "n1$qty" and new value "n1$qty,n1$price"
		// give the set {"n1$price"}, which inserts "<cached name>：{n1$price}<br/>". A null new
		// value leaves the editor unchanged.
		Set<String> newValSet = getNewVal(newVal, oldVal);
		StringBuilder textSb = new StringBuilder();
		if(null != newValSet) {
			for(String val : newValSet) {
				if(null==val || val.trim().length()==0) {
					continue;
				}
				textSb.append(getPageCache().get(val)).append('：').append('{').append(val).append('}').append("<br/>");
			}
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
			textSb.append(richTextEditor.getText());
			richTextEditor.setText(textSb.toString());
		}
	}
	/**
	 * 根据节点动态对象设置对应的业务对象字段值
	 * @param entityObject
	 */
	private void setNodeFieldsVal(DynamicObject entityObject, String fields) {
		// A null object leaves both the combo and the cache as they were.
		if(Objects.isNull(entityObject)) {
			return;
		}
		String number = entityObject.getString("number");
		Map<String, String> propertiesMap = PdsMetadataUtil.getAllProMap(number, false, true);
        Map<String, String> newPropertiesMap = Maps.newHashMapWithExpectedSize(propertiesMap.size());
        for(Map.Entry<String, String> propertiesMapEntry : propertiesMap.entrySet()) {
            // Each key is prefixed with the object number, so property "qty" of object "n1"
            // becomes "n1$qty". Because of the prefix, node fields and comparison fields can share
            // the page cache.
            newPropertiesMap.put(number + "$" + propertiesMapEntry.getKey(), propertiesMapEntry.getValue());
        }
        List<ComboItem> combList = PdsMetadataUtil.buildPropComboItems(newPropertiesMap);
		ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(fields);
		if(null != fieldsCombo) {
			fieldsCombo.setComboItems(combList);
		}
		// setValToRichText reads this cached map to turn a selected key into its display name.
		getPageCache().put(newPropertiesMap);
	}

	/**获取选中的字段值
	 * @param newVal
	 * @param oldVal
	 * @return
	 */
	private Set<String> getNewVal(Object newVal, Object oldVal) {
		if(null == newVal) {
			return null;
		}
		Set<String> newValSet = new HashSet<String>();
		// Empty pieces are dropped and values from the old selection are then removed, so only
		// newly selected keys remain. The result is null only when the new value is null.
		String[] newVals = newVal.toString().split(",");
		for(String val : newVals) {
			if(null==val || val.trim().length()==0) {
				continue;
			}
			newValSet.add(val);
		}
		if(null != oldVal) {
			String[] oldVals = oldVal.toString().split(",");
			for(String val : oldVals) {
				newValSet.remove(val);
			}
		}
		return newValSet;
	}
	/**
	 * 获取特殊字段对应名称
	 * @param proName
	 * @param value
	 * @return
	 */
	private String getCombName(String proName, String value) {
		// If no configured combo item matches the value, the name stays empty and the inserted
		// label line becomes "：{value}".
		IDataEntityProperty pro = this.getModel().getDataEntityType().findProperty(proName);
		ComboProp comboPro = (ComboProp) pro;
		List<ValueMapItem> itemList = comboPro.getComboItems();
		String combName = "";
		for (ValueMapItem item : itemList) {
			if (item.getValue().equals(value)) {
				combName = item.getName().toString();
				break;
			}
		}
		return combName;
	}
	/***
	 * 相关标签值设置
	 * @param val
	 * @param name
	 */
	private void setRichText(String val, String name) {
		StringBuilder textSb = new StringBuilder();
		// Uses the same label format as setValToRichText and places the line ahead of the current
		// editor text.
		textSb.append(name).append('：').append('{').append(val).append('}').append("<br/>");
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		textSb.append(richTextEditor.getText());
		richTextEditor.setText(textSb.toString());
	}
}
