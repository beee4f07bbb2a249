/*
 * Orders kotlin Pair elements by the int value of their second component, largest first; the
 * second component must be a Number or the casts throw, and equal values compare as 0.
 */
package app.lorridex;

import kotlin.Pair;

import java.util.Comparator;

public final class ValueComparator<T> implements Comparator<T>
{

    @Override
    public final int compare(T a, T b)
    {
        Integer second = ((Number) ((Pair) b).getSecond()).intValue();
        Integer first = ((Number) ((Pair) a).getSecond()).intValue();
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
