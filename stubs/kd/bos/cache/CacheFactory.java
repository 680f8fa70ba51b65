// Stand-in for the platform's cache factory: caches live in this JVM's memory (the real platform is not here).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache of that region; every call with the same region gives the same cache. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Stand-in internal, for the start and tests: forgets every cached value of every region. */
    public static void clearAll() {
        for (DistributeSessionlessCache cache : COMMON.regions.values()) {
            cache.clear();
        }
    }
}
