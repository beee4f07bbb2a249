/*
 * Single-value subscription that uses its own integer state to emit a value at most once. request
 * moves the state with compare-and-set until it is nonzero. It emits only when a value was already
 * set and the CAS from 1 to 3 succeeds. emit delivers the value, then completes, and checks for
 * cancellation before each step.
 */
package reactive.single;

import app.httpstat.StatUtils;

import java.util.concurrent.atomic.AtomicInteger;

import reactive.base.RequestHandle;
import reactive.base.ValueReceiver;
import reactive.errors.ValueCauses;

public final class SingleValueSubscription<T> extends AtomicInteger implements RequestHandle {

    public final ValueReceiver<? super T> subscriber;
    public T value;

    public SingleValueSubscription(final ValueReceiver<? super T> subscriber) {
        super();

        this.subscriber = subscriber;
    }

    @Override
    public void request(final long n) {
        // Zero requests nothing; negative counts are rejected.
        if (n < 0) {
            throw new IllegalArgumentException("n >= 0 required");
        }
        if (n == 0) return;

        // States: 0 nothing yet, 1 value set without request, 2 requested without value, 3 value emitted
        do {
            final int state = get();

            if (state != 0) {
                // Only the thread whose CAS succeeds emits, so concurrent requests cannot emit
                // twice; states 2 and 3 just return.
                if (state == 1 && compareAndSet(1, 3)) {
                    emit(subscriber, value);
                }

                return;
            }
        } while (!compareAndSet(0, 2));
    }

    public static <T> void emit(final ValueReceiver<? super T> subscriber, final T value) {
        if (subscriber.isCancelled()) {
            return;
        }

        try {
            subscriber.onValue(value);
        } catch (final Throwable e) {
            // Fatal errors are rethrown; any other failure is reported through onError together
            // with the value, and onComplete is skipped.
            StatUtils.throwIfFatal(e);
            subscriber.onError(ValueCauses.withValue(value, e));

            return;
        }

        // A subscriber that cancels during onValue receives no onComplete.
        if (subscriber.isCancelled()) {
            return;
        }

        subscriber.onComplete();
    }
}
