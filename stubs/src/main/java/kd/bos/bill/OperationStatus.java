// Stand-in for the form platform's form status: new data, a stored row, or a view-only form: a plain in-memory version, not the platform itself.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
