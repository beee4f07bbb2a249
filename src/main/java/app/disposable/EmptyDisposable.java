/*
 * Single-instance Disposable that always reports itself disposed and ignores dispose, used as
 * AtomicDisposable's disposed marker.
 */
package app.disposable;

import app.reactive.Disposable;

public enum EmptyDisposable implements Disposable {
    INSTANCE;

    @Override
    public final boolean isDisposed() {
        return true;
    }

    @Override
    public final void dispose() {
    }
}
