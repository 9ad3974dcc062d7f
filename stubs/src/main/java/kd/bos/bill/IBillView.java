// Stand-in for the form platform's bill view: a plain in-memory version, not the platform itself.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
