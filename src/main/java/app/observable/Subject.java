/*
 * Joins ConfigProperty with a Mapper from T to V, plus a signalDone call.
 */
package app.observable;

import func.Mapper;

public interface Subject<T, V> extends ConfigProperty<V>, Mapper<T, V> {

    void signalDone();
}
