// Stand-in for the form platform's business log; lines go to standard error: a plain in-memory version, not the platform itself.
package kd.bos.logging;

public class BizLog {

    public static void log(String message) {
        System.err.println("BIZLOG " + message);
    }
}
