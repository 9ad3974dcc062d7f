package kd.scm.pds.common.extplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 扩展插件调用上下文：调用界面、实体、分录及调用方传给处理器的参数
 */
public class ExtPluginContext {

    private IFormView view;
    private String entityId;
    private String entryEntityId;
    private final Map<String, Object> paramMap2 = new HashMap<>(8);
    private String operationKey;
    private Long billId;
    private DynamicObject billObj;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * 实体标识；分录计算时为分录标识
     */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    /**
     * 调用方传给处理器的数据，如关闭回调的返回数据 returnData
     */
    public Map<String, Object> getParamMap2() {
        return paramMap2;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }
}
