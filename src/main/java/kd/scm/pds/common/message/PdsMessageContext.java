/*
 * Carries the form view, the letter bill and the source bill reference between the message facade
 * and utility methods. Source type and id are filled by PdsMessageUtils.getSrcBillType and
 * getSrcBillId, and must be set before any facade method that loads the source bill; a blank type
 * or zero id makes that load return null.
 */
package kd.scm.pds.common.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 函件消息上下文：界面、单据、来源单据和是否只显示中标明细
 */
public class PdsMessageContext {

    private IFormView view;
    private DynamicObject billObj;
    private String srcBillType;
    private long srcBillId;
    private boolean onlyShowWinDetail;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public boolean isOnlyShowWinDetail() {
        return onlyShowWinDetail;
    }

    public void setOnlyShowWinDetail(boolean onlyShowWinDetail) {
        this.onlyShowWinDetail = onlyShowWinDetail;
    }
}
