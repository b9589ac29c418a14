/*
 * Holds a serializable key-value store in which each value is saved together with its runtime
 * class, so that reads can cast the value back to that class. Two concurrent maps are kept in
 * step. Insert, remove and purge are synchronized so that both maps change together. Reads check
 * the class map first and then fetch the value from storage. Keys and values must be non-null.
 */
package oracle.commonx.pojos;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoconutDB implements Serializable {
	private static final long serialVersionUID = -8971227424769663363L;

	/**
	 * Map<KEY,OBJECT>
	 */
	private final Map<String, Object> storage = new ConcurrentHashMap<>();

	/**
	 * Map<KEY, Class>
	 */
	private final Map<String, Class<?>> dataDictionary = new ConcurrentHashMap<>();

	public synchronized void remove(String key) {
		Objects.requireNonNull(key);

		// Presence is judged by the class map, so removing an absent key is a no-op.
		if (!containsKey(key)) {
			return;
		}

		dataDictionary.remove(key);
		storage.remove(key);
	}

	public synchronized void insert(String key, Object object) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(object);

		storage.put(key, object);
		dataDictionary.put(key, object.getClass());
	}

	public boolean containsKey(String key) {
		Objects.requireNonNull(key);
		return dataDictionary.containsKey(key);
	}

	public synchronized void purge() {
		dataDictionary.clear();
		storage.clear();
	}

	public int size() {
		return dataDictionary.size();
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> get(String key) {
		Objects.requireNonNull(key);

		if (!containsKey(key)) {
			return Optional.empty();
		}

		// The cast uses the class recorded at insert, but the caller's T is unchecked. A
		// mismatched T therefore fails only where the caller uses the result.
		Class<T> aClass = (Class<T>) dataDictionary.get(key);
		Object object = storage.get(key);
		return Optional.ofNullable(aClass.cast(object));
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> getOrDefault(String key, T data) {
		Objects.requireNonNull(key);

		// A null default gives an empty Optional.
		if (!containsKey(key)) {
			return Optional.ofNullable(data);
		}

		return get(key);
	}

	/**
	 * This is a live view of the class map, so later inserts and removals show through it.
	 */
	public Set<String> getKeys() {
		return dataDictionary.keySet();
	}

	@Override
	public String toString() {
		return "ContainerDB{size=" + size() + ", dataDictionary=" + dataDictionary + '}';
	}
}
