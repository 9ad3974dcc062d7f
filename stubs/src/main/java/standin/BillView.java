// Part of the form platform stand-in (not the platform itself): the view of a bill form, which also shows a bill
// status (add-new, edit, view, submitted, audited).
package standin;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;

public class BillView extends View implements IBillView {

    private BillOperationStatus billStatus;

    BillView(Metadata.FormMeta meta, FormShowParameter parameter, View parent) {
        super(meta, parameter, parent, false);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
        log("billStatus: " + status);
    }
}
