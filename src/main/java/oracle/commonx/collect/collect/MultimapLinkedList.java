/*
 * Stores a multimap as an insertion-ordered map from each key to a linked list of its values, kept
 * in put order. Every key present has a non-empty list: put creates a list on first use, putAll
 * skips empty input and remove drops a key once its last value goes. So isEmpty and containsKey
 * can ask the map directly, while size must add up every list. Bulk readers build new collections
 * by walking keys in insertion order and each key's values in order.
 */
package oracle.commonx.collect.collect;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Multimap} keeping its keys in insertion order and the values of each key in a linked list, so that
 * values keep the order in which they were put.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultimapLinkedList<K, V> implements Multimap<K, V> {

    private static final long serialVersionUID = 4431947335061525219L;

    private final Map<K, LinkedList<V>> map = new LinkedHashMap<>();

    protected MultimapLinkedList() {
        //callers use the factory method.
    }

    /**
     * Create a new instance of this class.
     * @param <K> key type
     * @param <V> value type
     * @return the newly created instance.
     */
    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<>();
    }

    @Override
    public int size() {
        // The size is the sum of the list lengths, found in one pass over the keys; e.g. a→[1,2]
        // and b→[3] give 3.
        int size = 0;
        for (LinkedList<V> values : map.values()) {
            size += values.size();
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        // This is correct only because no key is ever left with an empty list.
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(V value) {
        for (LinkedList<V> values : map.values()) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsEntry(K key, V value) {
        LinkedList<V> values = map.get(key);
        return values != null && values.contains(value);
    }

    @Override
    public boolean put(K key, V value) {
        // LinkedList.add always returns true, so put reports a change even when the same pair is
        // already held; duplicate pairs are kept.
        return map.computeIfAbsent(key, k -> new LinkedList<>()).add(value);
    }

    @Override
    public boolean remove(K key, V value) {
        LinkedList<V> values = map.get(key);
        if (values == null) {
            return false;
        }
        // Only the first equal value goes; e.g. a→[1,1] after remove(a,1) holds a→[1].
        boolean removed = values.remove(value);
        // Dropping the emptied key keeps keySet, containsKey and isEmpty from seeing keys with no
        // values.
        if (values.isEmpty()) {
            map.remove(key);
        }
        return removed;
    }

    @Override
    public boolean putAll(K key, Collection<? extends V> values) {
        // Returning early keeps computeIfAbsent from leaving an empty list under the key.
        if (values == null || values.isEmpty()) {
            return false;
        }
        return map.computeIfAbsent(key, k -> new LinkedList<>()).addAll(values);
    }

    @Override
    public boolean putAll(Multimap<K, V> multimap) {
        boolean changed = false;
        for (Map.Entry<K, V> entry : multimap.entries()) {
            // Pairs are added one at a time in the other multimap's entry order; since put always
            // returns true, the result is true whenever that multimap holds any pair.
            changed |= put(entry.getKey(), entry.getValue());
        }
        return changed;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        // The view is read-only but live, so later puts and removes show through it.
        return Collections.unmodifiableSet(map.keySet());
    }

    @Override
    public List<V> values(K key) {
        LinkedList<V> values = map.get(key);
        // Like keySet, this is a live read-only view of the key's list, not a copy.
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
    }

    @Override
    public List<V> values() {
        List<V> all = new ArrayList<>();
        map.values().forEach(all::addAll);
        return all;
    }

    @Override
    public List<Map.Entry<K, V>> entries() {
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        // Each pair becomes an immutable entry, so the returned list can't write back into the
        // multimap.
        map.forEach((key, values) -> values.forEach(value -> entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value))));
        return entries;
    }

    @Override
    public Map<K, Collection<V>> createAsMap() {
        Map<K, Collection<V>> copy = new LinkedHashMap<>();
        // Each list is copied, so changing the returned map leaves the multimap as it was.
        map.forEach((key, values) -> copy.put(key, new ArrayList<>(values)));
        return copy;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
