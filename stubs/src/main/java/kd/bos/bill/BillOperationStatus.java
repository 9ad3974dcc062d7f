// Stand-in for the form platform's bill view status: a plain in-memory version, not the platform itself.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
