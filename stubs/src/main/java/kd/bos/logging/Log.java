// Stand-in for the form platform's log: a plain in-memory version, not the platform itself.
package kd.bos.logging;

public interface Log {

    void debug(String message, Throwable t);

    void warn(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
