// Stand-in for the platform's cached data set (the real platform is not here).
package kd.bos.algo;

public interface CachedDataSet {

    String getCacheId();

    /** True once the CacheHint timeout has passed. */
    boolean isExpired();

    /** The cached rows as a new data set. */
    DataSet toDataSet();
}
