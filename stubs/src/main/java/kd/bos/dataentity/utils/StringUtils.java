// Stand-in for the form platform's string helpers: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }
}
