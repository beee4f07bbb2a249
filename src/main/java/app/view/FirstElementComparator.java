/*
 * Orders int arrays ascending by their first element, found by subtraction; each array must have
 * at least one element.
 */
package app.view;

import java.util.Comparator;

public final class FirstElementComparator implements Comparator<int[]> {
    @Override
    public final int compare(int[] first, int[] second) {
        return first[0] - second[0];
    }
}
