// Stand-in for the form platform's localized text: one text: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
