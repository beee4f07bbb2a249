package app.lorridex;

import base.ValuePair;

import java.util.Comparator;

public final class ValueComparator<T> implements Comparator<T>
{

    @Override
    public final int compare(T a, T b)
    {
        Integer second = ((Number) ((ValuePair) b).value).intValue();
        Integer first = ((Number) ((ValuePair) a).value).intValue();
        if (second == first)
        {
            return 0;
        }
        if (second == null)
        {
            return -1;
        }
        if (first == null)
        {
            return 1;
        }
        return second.compareTo(first);
    }

    public ValueComparator()
    {
    }
}
