package com.linecorp.toss.support.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe helpers for collections and maps.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * Returns the value mapped to key, or defaultValue when the map is null or holds no value
     * for the key.
     */
    public static <K, V> V getObject(Map<K, V> map, K key, V defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }
}
