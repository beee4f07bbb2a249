/*
 * ArrayList subclass that trims from the front on add, so it never holds more than max elements
 * after an add.
 */
package app.async;

import java.util.ArrayList;

/**
 * A list that keeps only the newest max elements: adding to a full list drops the oldest.
 */
public class BoundedList<T> extends ArrayList<T> {

    private final int max;

    public BoundedList(int max) {
        this.max = max;
    }

    @Override
    public synchronized boolean add(T element) {
        // A max of zero or less stores nothing and returns false.
        if (max <= 0) {
            return false;
        }
        // Example with max 3: adding d to [a, b, c] removes a and gives [b, c, d].
        while (size() >= max) {
            remove(0);
        }
        return super.add(element);
    }
}
