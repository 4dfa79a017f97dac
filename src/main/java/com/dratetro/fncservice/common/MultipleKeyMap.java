package com.dratetro.fncservice.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Map whose put takes the item first and the key second.
 */
public class MultipleKeyMap<K, V> {

    private Map<K, V> items = new HashMap<K, V>();

    public void put(V item, K key) {
        items.put(key, item);
    }

    public V get(K key) {
        return items.get(key);
    }
}
