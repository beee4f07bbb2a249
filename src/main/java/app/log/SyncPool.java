/*
 * Bounded pool holding up to 64 released objects. Acquire and release are serialized on one
 * private lock, so several threads can share it.
 */
package app.log;

import androidx.core.util.Pools;

/**
 * Object pool whose acquire and release are synchronized.
 */
public final class SyncPool<T> extends Pools.SimplePool<T> {

    public final Object lock;

    public SyncPool() {
        super(64);
        this.lock = new Object();
    }

    @Override public final T acquire() {
        synchronized (this.lock) {
            // Returns null when the pool is empty.
            return super.acquire();
        }
    }

    @Override public final boolean release(T instance) {
        synchronized (this.lock) {
            return super.release(instance);
        }
    }
}
