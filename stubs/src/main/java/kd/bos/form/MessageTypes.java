// Stand-in for the form platform's message box types: a plain in-memory version, not the platform itself.
package kd.bos.form;

public enum MessageTypes {
    Default
}
