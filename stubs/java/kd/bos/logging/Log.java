// Stand-in of the host platform's log: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e));
    }

    private void write(String level, String message, Object... args) {
        StringBuilder sb = new StringBuilder(message);
        for (Object arg : args) {
            int at = sb.indexOf("{}");
            if (arg instanceof Throwable || at < 0) {
                sb.append(' ').append(arg);
            } else {
                sb.replace(at, at + 2, String.valueOf(arg));
            }
        }
        // Messages go only to standard error, and none are written when the standin.quiet system
        // property is set, unlike the platform's log backend.
        if (System.getProperty("standin.quiet") == null) {
            System.err.println(level + " " + name + " " + sb);
        }
    }
}
