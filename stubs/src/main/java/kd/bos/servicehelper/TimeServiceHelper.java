// Stand-in for the form platform's time service; the time is this machine's: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
