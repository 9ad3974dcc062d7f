// Stand-in for the form platform's form status: new data or a stored row: a plain in-memory version, not the platform itself.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
