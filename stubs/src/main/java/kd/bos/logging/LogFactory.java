// Stand-in for the form platform's log factory; logs go to standard error: a plain in-memory version, not the platform itself.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + type.getSimpleName() + ": " + message);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            @Override
            public void debug(String message, Throwable t) {
                write("DEBUG", message, t);
            }

            @Override
            public void warn(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                write("WARN", text, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            private void format(String level, String message, Object... args) {
                String text = message;
                Throwable t = null;
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        t = (Throwable) arg;
                    } else {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                write(level, text, t);
            }

            @Override
            public void info(String message, Object... args) {
                format("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                format("ERROR", message, args);
            }
        };
    }
}
