// Stand-in for the platform's log factory: every logger writes to standard error (the real platform is not here).
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loggers write one line per message to standard error: time, level, logger name, text.
 * System property "pdm.log.level" (DEBUG, INFO, WARN, ERROR; default INFO) sets the lowest level shown.
 */
public class LogFactory {

    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static int minLevel() {
        String level = System.getProperty("pdm.log.level", "INFO").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return 1;
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(int level, String msg, Throwable t) {
            if (level < minLevel()) {
                return;
            }
            PrintStream out = System.err;
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (out) {
                out.println(time + " " + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        @Override
        public void info(String msg) {
            write(1, msg, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            write(1, msg, t);
        }

        @Override
        public void error(String msg) {
            write(3, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(3, msg, t);
        }

        @Override
        public void error(Throwable t) {
            write(3, String.valueOf(t), t);
        }

        @Override
        public boolean isInfoEnabled() {
            return minLevel() <= 1;
        }
    }
}
