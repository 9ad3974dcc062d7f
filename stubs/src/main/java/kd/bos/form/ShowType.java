// Stand-in for the form platform's ways to show a form: a plain in-memory version, not the platform itself.
package kd.bos.form;

public enum ShowType {
    Modal
}
