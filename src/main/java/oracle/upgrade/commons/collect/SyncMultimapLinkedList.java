package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;

/**
 * The only difference from its parent class is that the modification methods (i.e. put(), remove() etc)
 * are synchronized.
 * @param <K> key type
 * @param <V> value type
 */
public class SyncMultimapLinkedList<K, V> extends MultimapLinkedList<K, V> {

    private static final long serialVersionUID = -228968219697504490L;

    SyncMultimapLinkedList() {
        //package-private; callers outside the package use the factory method.
    }

    /**
     * Create a new instance of this class.
     * @param <K> key type
     * @param <V> value type
     * @return the newly created instance.
     */
    public static <K, V> SyncMultimapLinkedList<K, V> create() {
        return new SyncMultimapLinkedList<>();
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public boolean containsKey(K key) {
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(V value) {
        return super.containsValue(value);
    }

    @Override
    public boolean containsEntry(K key, V value) {
        return super.containsEntry(key, value);
    }

    @Override
    public synchronized boolean put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized boolean remove(K key, V value) {
        return super.remove(key, value);
    }

    @Override
    public synchronized boolean putAll(K key, Collection<? extends V> values) {
        return super.putAll(key, values);
    }

    @Override
    public synchronized boolean putAll(Multimap<K, V> multimap) {
        return super.putAll(multimap);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public Set<K> keySet() {
        return super.keySet();
    }

    @Override
    public List<V> values(K key) {
        return super.values(key);
    }

    @Override
    public List<V> values() {
        return super.values();
    }

    @Override
    public List<Map.Entry<K, V>> entries() {
        return super.entries();
    }

    @Override
    public Map<K, Collection<V>> createAsMap() {
        return super.createAsMap();
    }

}
