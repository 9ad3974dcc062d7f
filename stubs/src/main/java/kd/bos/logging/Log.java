// Stand-in for the form platform's log: a plain in-memory version, not the platform itself.
package kd.bos.logging;

public interface Log {

    void debug(String message, Throwable t);

    void warn(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);

    /** The message's "{}" take the args in turn; a last Throwable arg is printed too. */
    void info(String message, Object... args);

    /** The message's "{}" take the args in turn; a last Throwable arg is printed too. */
    void error(String message, Object... args);
}
