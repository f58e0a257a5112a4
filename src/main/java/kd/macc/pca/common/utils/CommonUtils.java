package kd.macc.pca.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Static helpers only. The private constructor prevents instantiation.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Determines whether the given collection is null or empty.
     *
     * <p>This method checks whether the provided collection is either null
     * or does not contain any elements. It is a convenient way to validate
     * collections before performing operations that assume non-emptiness.
     *
     * @param collection the collection to check, may be {@code null}
     * @return {@code true} if the collection is null or empty, {@code false}
     * otherwise
     */
    public static boolean collectionIsEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Check if the provided map is empty or {@code null}.
     *
     * @param map the Map to check for emptiness
     * @return {@code true} if the map is either {@code null} or empty;
     * otherwise {@code false}
     */
    public static boolean mapIsEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Determines if the given array is null or empty.
     *
     * @param collection the array to check
     * @return {@code true} if the array is null or empty, {@code false} otherwise
     */
    public static boolean arrayIsEmpty(Object[] collection) {
        return collection == null || collection.length == 0;
    }

    /**
     * Check if an ID is null or represents the value zero.
     *
     * <p>This method determines whether the given Long {@code id} argument is {@code null}
     * or equals to zero. Returns {@code true} if the condition is met,
     * otherwise returns {@code false}.
     *
     * @param id the ID to check, can be {@code null}
     * @return {@code true} if the ID is either {@code null} or zero,
     * {@code false} otherwise
     */
    public static boolean idIsNull(Long id) {
        // This compares by value, so any Long holding zero counts as empty, not just one
        // particular instance.
        return id == null || id.compareTo(0L) == 0;
    }

    /**
     * Checks if a given collection is not empty.
     *
     * <p>This method determines whether the provided {@code Collection} contains
     * any elements. It returns {@code true} if the collection is not null
     * and has one or more elements; otherwise, it returns {@code false}.
     * This method is useful for verifying that a collection has content
     * before performing operations on its elements.
     *
     * @param collection the collection to check, may be {@code null}
     * @return {@code true} if the collection is not empty, {@code false} otherwise
     */
    public static boolean collectionIsNotEmpty(Collection<?> collection) {
        return !collectionIsEmpty(collection);
    }

    /**
     * Get a list from the provided map associated with the specified key.
     * If the key does not exist in the map, a new {@code ArrayList} is created,
     * associated with the key, and returned.
     *
     * @param map the map from which to retrieve the list, cannot be {@code null}
     * @param key the key whose associated list is to be returned, cannot be {@code null}
     * @param <T> the type of the elements in the list
     * @param <A> the type of the keys in the map
     * @return the list associated with the key, or a newly created {@code ArrayList}
     * if no mapping exists
     */
    public static <T, A> List<T> mapGetListValue(Map<A, List<T>> map, A key) {
        // A get followed by put is used here, so a key that is present but mapped to null also
        // gets a fresh list. The new list is stored in the map, so later adds through the returned
        // list are visible in the map.
        List<T> value = map.get(key);
        if (value == null) {
            value = new ArrayList<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Retrieves the value associated with the provided key from the map.
     * If the key is not present in the map, a new {@code HashMap} is created,
     * associated with the key, and returned.
     *
     * <p>This method retrieves the map associated with the specified key
     * from the provided map. If the key does not exist in the map,
     * a new {@code HashMap} is created, added to the map, and then returned.
     *
     * @param map the map from which to retrieve or associate the value
     * @param key the key with which the value is associated
     * @param <A> the type of the keys in the provided map
     * @param <K> the type of keys in the values map
     * @param <V> the type of values in the values map
     * @return the {@code Map} associated with the key, or a newly created {@code HashMap}
     */
    public static <A, K, V> Map<K, V> mapGetMapValue(Map<A, Map<K, V>> map, A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            // HashMap keeps no insertion order. Use mapGetLinkedMapValue when iteration order
            // matters.
            value = new HashMap<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Retrieves the nested map associated with the specified key from the provided map.
     * If the key does not exist, a new {@code LinkedHashMap} is created, associated with
     * the key, and returned.
     *
     * @param map the map from which to retrieve the nested map, cannot be {@code null}
     * @param key the key whose associated nested map is to be returned, cannot be {@code null}
     * @param <A> the type of the keys in the outer map
     * @param <K> the type of the keys in the nested map
     * @param <V> the type of the values in the nested map
     * @return the nested map associated with the key, or a newly created {@code LinkedHashMap}
     * if no mapping exists
     */
    public static <A, K, V> Map<K, V> mapGetLinkedMapValue(Map<A, Map<K, V>> map, A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            // The new LinkedHashMap iterates in insertion order, unlike the map from
            // mapGetMapValue.
            value = new LinkedHashMap<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Get a Set from a Map by key. If the key does not exist, create a new HashSet,
     * put it into the map, and return it.
     *
     * @param map the map to get the Set from
     * @param key the key
     * @param <K> the key type
     * @param <V> the value type
     * @return the Set associated with the key, or a newly created HashSet
     */
    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        Set<V> value = map.get(key);
        if (value == null) {
            // The new set is a HashSet, so duplicates are dropped and order is not kept.
            value = new HashSet<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * 获取最后一个key
     *
     * @param key key名
     * @return 最后一个key
     */
    public static String getLastKey(String key) {
        // Null and empty strings are returned unchanged.
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        // This splits on a literal dot. For example, "a.b.c" gives "c" and "abc" gives "abc".
        // Trailing empty parts are dropped, so "a.b." gives "b", while "a." yields one part and is
        // returned as "a.".
        String[] splitKey = key.split("\\.");
        if (splitKey.length > 1) {
            return splitKey[splitKey.length - 1];
        }
        return key;
    }

    /**
     * Get the ID (Primary Key) Value of the DynamicObject.
     *
     * <p>Retrieves the value of the "id" property from the given {@code DynamicObject}.
     * If the {@code obj} parameter is {@code null}, the method returns 0L
     * as the default value. If the object is not {@code null}, it extracts
     * the ID value from it.
     *
     * @param obj the object from which to retrieve the ID value,
     *            can be {@code null}
     * @return the ID value as a Long, or 0L if the object is {@code null}
     */
    public static Long getPkValue(DynamicObject obj) {
        // A null object yields 0L, the same value that idIsNull treats as empty.
        if (obj == null) {
            return 0L;
        }
        return obj.getLong("id");
    }
}
