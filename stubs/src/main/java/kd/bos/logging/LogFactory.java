// Stand-in for the platform's kd.bos.logging.LogFactory: a plain logger on standard error, {} placeholders filled.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            // A throwable left after the {} placeholders, like error(Throwable), prints only its
            // toString here, without the stack trace.
            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                Throwable cause = null;
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        cause = (Throwable) arg;
                    }
                }
                System.err.println(level + " " + name + " - " + text + (cause == null ? "" : " " + cause));
            }
        };
    }
}
