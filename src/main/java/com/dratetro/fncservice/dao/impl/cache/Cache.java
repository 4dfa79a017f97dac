/*
 * Spring bean keeping CachedItem objects under string keys in a MultipleKeyMap; putCachedItem
 * hands that map the item first and the key second.
 */
package com.dratetro.fncservice.dao.impl.cache;

import com.dratetro.fncservice.common.MultipleKeyMap;

import org.springframework.stereotype.Service;

@Service("cache")
public class Cache {

    private MultipleKeyMap<String, CachedItem> cachedItems = new MultipleKeyMap<String, CachedItem>();

    public void putCachedItem(String key, CachedItem cachedItem) {
        cachedItems.put(cachedItem, key);
    }

    public CachedItem getCachedItem(String key) {
        return cachedItems.get(key);
    }

}
