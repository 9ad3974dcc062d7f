// Stand-in for the form platform's localized text: texts by locale, one locale when given as one text: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The locale of a text given without one. */
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(LOCALE, text);
    }

    /** The text of the stand-in's locale, else the first text. */
    @Override
    public String toString() {
        // The locale is fixed in this stub, whereas the platform picks the text of the current
        // user's language.
        return containsKey(LOCALE) ? get(LOCALE) : isEmpty() ? null : values().iterator().next();
    }
}
