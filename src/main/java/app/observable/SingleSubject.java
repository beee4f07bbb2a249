/*
 * Joins ConfigProperty with a no-argument Function0 producing V, plus a signalCancel call.
 */
package app.observable;

import func.Function0;

public interface SingleSubject<V> extends ConfigProperty<V>, Function0<V> {
    void signalCancel();
}
