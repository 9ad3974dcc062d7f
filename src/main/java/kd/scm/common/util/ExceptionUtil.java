/*
 * Turns an exception's stack trace into a string by printing it into a StringWriter.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 异常的堆栈文本
     */
    public static String getStackTrace(Exception e) {
        StringWriter text = new StringWriter();
        // printStackTrace includes the cause chain, so the text matches what would be printed to
        // standard error.
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
