// Stand-in for the form platform's show types: a plain in-memory version, not the platform itself.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, MainNewTabPage
}
