// Stand-in for the platform's base data control cache manager: named in-memory caches (the real platform is not here).
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept per cache type and key. The stand-in's base data filters are not cached, so clearing only drops what was put here. */
public class BaseDataCtrlCacheMrg {

    private static final String TYPE_BASEDATA_FILTER = "basedatafilter";

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static void put(String type, String key, Object value) {
        CACHES.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static Object get(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        return cache == null ? null : cache.get(key);
    }

    public static void clearCache(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        if (cache != null) {
            cache.remove(key);
        }
    }
}
