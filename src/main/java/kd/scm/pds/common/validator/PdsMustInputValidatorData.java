/*
 * Carries a validator's input (bill, required-field map, business object, view) and its result in
 * one mutable object. The caller fills the inputs before validate runs and reads succed and
 * message afterwards.
 */
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 必录校验数据与结果
 */
public class PdsMustInputValidatorData {

    private DynamicObject billObj;
    private Map<String, String> mustInputProMap;
    private String bizObject;
    private IFormView view;
    /**
     * Starts as true; validators only ever set it to false, so a reused object keeps an earlier
     * failure.
     */
    private boolean succed = true;
    /**
     * Starts empty, so the message is never null when nothing failed.
     */
    private String message = "";

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public Map<String, String> getMustInputProMap() {
        return mustInputProMap;
    }

    public void setMustInputProMap(Map<String, String> mustInputProMap) {
        this.mustInputProMap = mustInputProMap;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
