// Stand-in for the form platform's show status of a form: a plain in-memory version, not the platform itself.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
