// Stand-in for the form platform's message box buttons: a plain in-memory version, not the platform itself.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
