/*
 * Edits a spreadsheet configuration bill. Choosing a business object fills the fieldname combo
 * with that entity's fields and warns if the entity key is not found in metadata. Choosing a field
 * name in an entry row looks up the field's metadata property and sets that row's datatype and,
 * for base data fields, the referenced base entity. getEntityName supplies the entity key for each
 * step and returns an empty string rather than null.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 表格配置编辑插件
 * 1. 根据选定的业务对象填充字段名下拉列表
 * 2. 校验业务对象的实体标识是否有效
 * 3. 选择字段后按字段类型自动设置数据类型及基础资料实体
 */
public class PdsSpreadConfigEdit extends AbstractBillPlugIn {
	
    /**
     * Field keys on the configuration bill; the datatype and basedataentity keys are set per entry
     * row.
     */
    private static final String F_BIZ_OBJECT = "bizobject";
    private static final String F_FIELDNAME = "fieldname";
    private static final String F_DATATYPE = "datatype";
    private static final String F_BASEDATA_ENTITY = "basedataentity";
    
    /**
     * 数据绑定完成后初始化时调用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a saved bill is opened, the combo is rebuilt so that its options match the stored
        // business object.
        String entityName = getEntityName(F_BIZ_OBJECT);
        if (entityName != null && !entityName.isEmpty()) {
            PdsCommonUtils.setCombListValue(getView(), entityName, F_FIELDNAME, true);
        }
    }
    
    /**
     * 字段值改变时触发
     * @param e 值改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case F_BIZ_OBJECT:
                String entityName = getEntityName(F_BIZ_OBJECT);
                PdsCommonUtils.setCombListValue(getView(), entityName, F_FIELDNAME, true);
                // Validation only shows a tip; the combo is already filled and the value is not
                // rejected.
                this.validateEntityKey(entityName);
                break;
            case F_FIELDNAME:
                this.autoSetDataType(e);
                break;
            default:
                break;
        }
    }
    
    /**
     * 从实体字段获取实体标识字符串
     * @param fieldKey 字段编号
     * @return 实体标识字符串，获取失败返回空字符串
     */
    private String getEntityName(String fieldKey) {
        Object value = this.getModel().getDataEntity().get(fieldKey);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // A base data reference yields its number; any other value is trimmed and used as
            // text.
            return ((DynamicObject) value).getString("number");
        }
        String str = value.toString().trim();
        return str.isEmpty() ? "" : str;
    }
    
    /**
     * 校验实体标识是否在系统中有效
     * @param entityKey 实体标识字符串
     */
    private void validateEntityKey(String entityKey) {
        if (entityKey == null || entityKey.trim().isEmpty()) {
            return;
        }
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
            // A null type and a thrown exception give two different messages: "does not exist"
            // versus "invalid".
            if (entityType == null) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("实体标识 \"%s\" 不存在，请检查输入。", 
                                "PdsSpreadConfigEdit_0", "scm-pds-formplugin"), entityKey));
            }
        } catch (Exception ex) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("实体标识 \"%s\" 无效。", 
                            "PdsSpreadConfigEdit_1", "scm-pds-formplugin"), entityKey));
        }
    }
    
    /**
     * 字段名改变时自动设置同行的数据类型及基础资料实体
     * @param e 值改变事件参数
     */
    private void autoSetDataType(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null || newValue.toString().trim().isEmpty()) {
            return;
        }
        
        String entityKey = getEntityName(F_BIZ_OBJECT);
        if (entityKey.isEmpty()) {
            return;
        }
        
        String fieldName = newValue.toString().trim();
        // The first change set entry supplies both the chosen field name and the row to update.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
            if (entityType == null) {
                return;
            }
            
            // The field is looked up on the main entity type by its key; when it is not found, the
            // row keeps its current values.
            DynamicProperty property = entityType.getProperty(fieldName);
            if (property == null) {
                return;
            }
            
            String dataTypeValue = resolveDataType(property);
            if (dataTypeValue != null) {
                this.getModel().setValue(F_DATATYPE, dataTypeValue, rowIndex);
            }
            
            // Only base data fields also get the referenced entity id, which is skipped when
            // blank.
            if (property instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                if (baseEntityId != null && !baseEntityId.trim().isEmpty()) {
                    this.getModel().setValue(F_BASEDATA_ENTITY, baseEntityId, rowIndex);
                }
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * 根据字段属性类型映射数据类型
     * @param prop 实体字段属性
     * @return 数据类型值
     */
    private String resolveDataType(IDataEntityProperty prop) {
        // The codes follow the first matching property class in this order. For example, a
        // DecimalProp field gives "3", a BasedataProp gives "8", and a field of any unlisted type
        // falls through to "0".
        if (prop instanceof IntegerProp) {
            return "1";
        }
        if (prop instanceof LongProp) {
            return "2";
        }
        if (prop instanceof DecimalProp) {
            return "3";
        }
        if (prop instanceof BasedataProp) {
            return "8";
        }
        if (prop instanceof BooleanProp) {
            return "7";
        }
        return "0";
    }
    
}
