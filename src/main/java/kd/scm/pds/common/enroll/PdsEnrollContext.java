/*
 * Carries the enrollment bill and a success flag between enrollment handlers; succed starts false
 * until some handler sets it.
 */
package kd.scm.pds.common.enroll;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报名上下文：报名单据与报名是否成功
 */
public class PdsEnrollContext {

    private DynamicObject billObj;
    private boolean succed;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }
}
