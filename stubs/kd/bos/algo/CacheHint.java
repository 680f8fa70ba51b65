// Stand-in for the platform's data set cache options (the real platform is not here).
package kd.bos.algo;

public class CacheHint {

    private long timeout = 3600000L;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
