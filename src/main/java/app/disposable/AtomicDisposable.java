/*
 * Holds one Disposable in an atomic reference and marks the disposed state by storing the
 * EmptyDisposable.INSTANCE sentinel, so isDisposed is an identity check and dispose swaps the
 * sentinel in.
 */
package app.disposable;

import java.util.concurrent.atomic.AtomicReference;

import app.reactive.Disposable;

public final class AtomicDisposable extends AtomicReference<Disposable> implements Disposable {

    @Override
    public final boolean isDisposed() {
        return get() == EmptyDisposable.INSTANCE;
    }

    @Override
    public final void dispose() {
        Disposable previous;
        if (get() != EmptyDisposable.INSTANCE) {
            // getAndSet makes the swap atomic, so if several threads dispose at once only the one
            // that receives the real previous value disposes it; a null previous means nothing was
            // ever set.
            previous = getAndSet(EmptyDisposable.INSTANCE);
            if (previous != null && previous != EmptyDisposable.INSTANCE) {
                previous.dispose();
            }
        }
    }
}
