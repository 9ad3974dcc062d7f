/*
 * Mutable context shared between a caller and extension handlers. It identifies the view, entity,
 * entry, operation and bill, and carries three maps: paramMap for inputs, paramMap2 for callback
 * data and resultMap for outputs. message and succed report failure. The maps and the builder are
 * final and created with the context, so handlers fill them in place; only the scalar fields are
 * replaced through setters.
 */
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
    /**
     * Never null; entries are added through the returned map, as there is no setter.
     */
    private final Map<String, Object> paramMap2 = new HashMap<>(8);
    private String operationKey;
    /**
     * billId and billObj are set separately, and nothing keeps them in step.
     */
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

    private final Map<String, Object> paramMap = new HashMap<>(16);
    private final Map<String, Object> resultMap = new HashMap<>(4);
    /**
     * Handlers append to it; it stays empty when no failure is reported.
     */
    private final StringBuilder message = new StringBuilder();
    /**
     * It starts true, so a handler must call setSucced(false) to report failure, unlike
     * PdsEnrollContext, whose flag starts false.
     */
    private boolean succed = true;

    /**
     * 调用方与处理器之间传递的参数（如报表的配置、构建器、数据源）
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * 处理器返回给调用方的结果，如导入更新的行数 updatedRows
     */
    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /**
     * 处理失败时给用户的提示
     */
    public StringBuilder getMessage() {
        return message;
    }

    /**
     * 处理是否成功；处理器没有报告失败时为 true
     */
    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }
}
