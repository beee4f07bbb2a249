/*
 * Presents an iterable of map entries whose iterator never yields anything: iterator() returns an
 * EmptyIterator, whose hasNext is always false, and records it as a weak key. equals, hashCode and
 * toString all walk iterator(), so with these iterators two instances are equal exactly when their
 * size fields match, the hash is 0 and the text is "[]".
 */
package app.util.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 非持有迭代器
 */
public final class WeakIterableSet<K,V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Compared by equals; nothing in this class assigns it, so it stays 0 unless set from outside.
     */
    public int size = 0;
    /**
     * Weak keys let each recorded iterator be collected once callers drop it; every stored value
     * is false.
     */
    public final WeakHashMap<Object,Boolean> weakKeys = new WeakHashMap<>();

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof WeakIterableSet)) {
            return false;
        }
        WeakIterableSet<?,?> that = (WeakIterableSet<?,?>) other;
        if (size != that.size) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator = iterator();
        Iterator<?> otherIterator = that.iterator();
        while (iterator.hasNext() && otherIterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            Object otherEntry = otherIterator.next();
            // Two null entries match, a null entry against a non-null one fails, and otherwise
            // entry.equals decides.
            if (!(entry == null && otherEntry != null)) {
                if (entry == null || entry.equals(otherEntry)) continue;
            }
            return false;
        }
        // Equal only if both iterators ran out together.
        return !(iterator.hasNext() || otherIterator.hasNext());
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            // Summing entry hashes makes the result independent of iteration order.
            hashCode += iterator.next().hashCode();
        }
        return hashCode;
    }

    public static abstract class BaseIterator<K, V> implements Iterator {
        /**
         * Both entries are ignored.
         */
        public BaseIterator(MapEntry<K, V> mapEntry, MapEntry<K, V> mapEntry2) {
        }

        @Override
        public final boolean hasNext() {
            // Always false, so every loop over this iterator ends before calling next.
            return false;
        }

        @Override
        public final Object next() {
            return null;
        }
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        EmptyIterator emptyIterator = new EmptyIterator<K, V>(null, null);
        // Adds one weak key per call; the map keeps it only while the iterator is reachable
        // elsewhere.
        weakKeys.put(emptyIterator, false);
        return emptyIterator;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                stringBuilder.append(", ");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public static final class EmptyIterator<K, V> extends BaseIterator<K, V> {
        public EmptyIterator(MapEntry<K, V> mapEntry, MapEntry<K, V> mapEntry2) {
            super(mapEntry, mapEntry2);
        }
    }

    /**
     * Entry whose getKey, getValue and setValue all return null; setValue stores nothing.
     */
    public static final class MapEntry<K, V> implements Map.Entry<K, V> {
        @Override
        public K getKey() {
            return null;
        }

        @Override
        public V getValue() {
            return null;
        }

        @Override
        public V setValue(V value) {
            return null;
        }
    }
}
