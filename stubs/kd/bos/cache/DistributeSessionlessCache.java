// Stand-in for the platform's distributed cache: one in-memory map per region, with timeouts (the real platform is not here).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value cache of one region. A put with a timeout (seconds) expires after that time; a put
 * without one keeps the value until removed. Expired entries read as absent.
 */
public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean alive() {
            return expiresAt <= 0 || System.currentTimeMillis() < expiresAt;
        }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    private static long expiry(int timeoutSeconds) {
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
    }

    private Entry live(String key) {
        if (key == null) {
            return null;
        }
        Entry e = map.get(key);
        if (e != null && !e.alive()) {
            map.remove(key, e);
            return null;
        }
        return e;
    }

    public void put(String key, Object value) {
        map.put(key, new Entry(value, 0L));
    }

    public void put(String key, Object value, int timeoutSeconds) {
        map.put(key, new Entry(value, expiry(timeoutSeconds)));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Entry e = live(key);
        return e == null ? null : (T) e.value;
    }

    public boolean contains(String key) {
        return live(key) != null;
    }

    public void remove(String key) {
        if (key != null) {
            map.remove(key);
        }
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    void clear() {
        map.clear();
    }
}
