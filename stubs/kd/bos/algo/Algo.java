// Stand-in for the platform's data set factory (the real platform is not here).
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** Keeps a cached data set under its id (used by DataSet.cache). */
    public static void putCache(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
    }

    /** The cached data set under an id, or null when there is none or its time has run out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached != null && cached.isExpired()) {
            CACHE.remove(cacheId);
            return null;
        }
        return cached;
    }
}
