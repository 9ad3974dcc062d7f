// Stand-in for the form platform's message box answer; OK answers Yes: a plain in-memory version, not the platform itself.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
