// Stand-in for the platform's logger interface (the real platform is not here).
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isInfoEnabled();
}
