package com.jalvaren.help911.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map that keeps at most maxSize entries and drops the least recently used one when a
 * new entry would go over the limit.
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxSize) {
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null.
     */
    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized int size() {
        return map.size();
    }
}
