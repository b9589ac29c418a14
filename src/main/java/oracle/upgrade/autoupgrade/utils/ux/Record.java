package oracle.upgrade.autoupgrade.utils.ux;

import java.util.Objects;

/**
 * Row of two values, for the tables of {@link TableBuilder}.
 *
 * @param <K> type of the first value
 * @param <V> type of the second value
 */
public final class Record<K, V>
{
    private final K key;
    private final V value;

    private Record(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Record<K, V> newInstance(K key, V value)
    {
        return new Record<>(key, value);
    }

    public K key()
    {
        return key;
    }

    public V value()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Record))
        {
            return false;
        }
        final Record<?, ?> other = (Record<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key, value);
    }

    @Override
    public String toString()
    {
        return "Record{" + key + ", " + value + "}";
    }
}
