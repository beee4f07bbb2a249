package app.view;

import java.util.Comparator;

/**
 * Orders arrays by element 0 only; an empty or null array throws.
 */
public final class FirstElementComparator implements Comparator<int[]> {
    @Override
    public final int compare(int[] iArr, int[] iArr2) {
        return iArr[0] - iArr2[0];
    }
}
