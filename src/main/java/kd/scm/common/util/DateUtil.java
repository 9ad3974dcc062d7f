/*
 * Formats a date with a given pattern, returning null for a null date.
 */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    public static String date2str(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call, because that class is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
