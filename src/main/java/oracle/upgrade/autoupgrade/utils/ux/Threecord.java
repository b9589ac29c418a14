package oracle.upgrade.autoupgrade.utils.ux;

import java.util.Objects;

/**
 * Row of three values, for the tables of {@link TableBuilder}.
 *
 * @param <A> type of the first column
 * @param <B> type of the second column
 * @param <C> type of the third column
 */
public final class Threecord<A, B, C>
{
    private final A col0;
    private final B col1;
    private final C col2;

    private Threecord(A col0, B col1, C col2)
    {
        this.col0 = col0;
        this.col1 = col1;
        this.col2 = col2;
    }

    public static <A, B, C> Threecord<A, B, C> newInstance(A col0, B col1, C col2)
    {
        return new Threecord<>(col0, col1, col2);
    }

    public A col0()
    {
        return col0;
    }

    public B col1()
    {
        return col1;
    }

    public C col2()
    {
        return col2;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Threecord))
        {
            return false;
        }
        final Threecord<?, ?, ?> other = (Threecord<?, ?, ?>) o;
        return Objects.equals(col0, other.col0) && Objects.equals(col1, other.col1)
                && Objects.equals(col2, other.col2);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(col0, col1, col2);
    }

    @Override
    public String toString()
    {
        return "Threecord{" + col0 + ", " + col1 + ", " + col2 + "}";
    }
}
