/*
 * Combines Subject and ConfigProperty over the same value type V and adds no members.
 */
package app.observable;

public interface BidirectionalSubject<T, V> extends Subject<T, V>, ConfigProperty<V> {
}
