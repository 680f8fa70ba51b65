// Stand-in for the platform's logger interface (the real platform is not here).
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void debug(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
