/*
 * Holds one process-wide HookHandler. get() fills it with HookHandler.DEFAULT on first use through
 * compare-and-set, so concurrent first callers all receive the same stored value.
 */
package holder;

import java.util.concurrent.atomic.AtomicReference;

public final class LazyRef {
    public final AtomicReference<HookHandler> ref = new AtomicReference<HookHandler>();
    
    public static final LazyRef instance = new LazyRef();

    public final HookHandler get() {
        AtomicReference<HookHandler> r = this.ref;
        if (r.get() == null) {
            HookHandler initValue = HookHandler.DEFAULT;
            boolean updated = r.compareAndSet(null, initValue);
            // Loops only while its own CAS failed and the slot is still empty; once any thread
            // stores a value, the loop ends.
            while (!updated && r.get() == null) {
                updated = r.compareAndSet(null, initValue);
            }
        }
        return r.get();
    }
}
