// Stand-in for the form platform's show parameter of a bill: the stored bill it opens by pk: a plain in-memory version, not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
