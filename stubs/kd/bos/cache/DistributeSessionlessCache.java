// Stand-in for the platform's distributed (redis-like) cache: one in-memory map per region, with timeouts (the real platform is not here).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    public void put(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public void put(Map<String, ?> values, int timeoutSeconds) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            put(e.getKey(), e.getValue(), timeoutSeconds);
        }
    }

    /** Stores the value only when the key is absent; true when it was stored. */
    public synchronized boolean putIfAbsent(String key, Object value, int timeoutSeconds) {
        if (live(key) != null) {
            return false;
        }
        put(key, value, timeoutSeconds);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Entry e = live(key);
        return e == null ? null : (T) e.value;
    }

    /** The values of the keys that are present, in key order. */
    public <T> Map<String, T> get(String[] keys) {
        Map<String, T> result = new LinkedHashMap<>();
        for (String key : keys) {
            Entry e = live(key);
            if (e != null) {
                @SuppressWarnings("unchecked")
                T v = (T) e.value;
                result.put(key, v);
            }
        }
        return result;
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

    /** Adds delta to the number stored under key (absent counts as 0) and returns the new value. */
    public synchronized long inc(String key, long delta) {
        Entry e = live(key);
        long value = (e == null || e.value == null ? 0L : Long.parseLong(e.value.toString())) + delta;
        map.put(key, new Entry(String.valueOf(value), e == null ? 0L : e.expiresAt));
        return value;
    }

    public long inc(String key) {
        return inc(key, 1L);
    }

    void clear() {
        map.clear();
    }

    /** The present keys that start with the prefix. */
    public List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : new ArrayList<>(map.keySet())) {
            if ((prefix == null || key.startsWith(prefix)) && live(key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }
}
