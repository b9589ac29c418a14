package oracle.commonx.collect.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps several values under one key.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Multimap<K, V> extends Serializable {

    /**
     * @return the number of key-value pairs held.
     */
    int size();

    /**
     * @return true if no key-value pair is held.
     */
    boolean isEmpty();

    boolean containsKey(K key);

    boolean containsValue(V value);

    boolean containsEntry(K key, V value);

    /**
     * Add one value under the key.
     *
     * @return true if the multimap changed.
     */
    boolean put(K key, V value);

    /**
     * Remove one occurrence of the value under the key.
     *
     * @return true if the multimap changed.
     */
    boolean remove(K key, V value);

    /**
     * Add all values under the key, in their iteration order.
     *
     * @return true if the multimap changed.
     */
    boolean putAll(K key, Collection<? extends V> values);

    /**
     * Add all the key-value pairs of another multimap.
     *
     * @return true if the multimap changed.
     */
    boolean putAll(Multimap<K, V> multimap);

    void clear();

    /**
     * @return the keys holding at least one value, in insertion order.
     */
    Set<K> keySet();

    /**
     * @return the values held under the key (empty if none).
     */
    List<V> values(K key);

    /**
     * @return all values, key after key.
     */
    List<V> values();

    /**
     * @return all key-value pairs, key after key.
     */
    List<Map.Entry<K, V>> entries();

    /**
     * @return a new map from each key to a copy of its values.
     */
    Map<K, Collection<V>> createAsMap();
}
