/*
 * Holds three scheduler fields for the process, created lazily by getInstance. The constructor
 * takes the computation and io ones from h_2.f.e() when it returns non-null values, and otherwise
 * builds defaults with the "RxComputationScheduler-" and "RxIoScheduler-" name prefixes; the
 * new-thread one is always built with "RxNewThreadScheduler-". getInstance publishes a single
 * instance through compare-and-set and shuts down any extra one it built.
 */
package app.scheduler2;

import f2.a_2;
import f2.b_2;

import java.util.concurrent.atomic.AtomicReference;

import app.core.rx.h_2;
import app.core.rx.i_2;

import y1.f_2;

public final class Schedulers {
    public static final AtomicReference<Schedulers> instance = new AtomicReference<>();
    public final f_2 computationScheduler;
    public final f_2 ioScheduler;
    public final f2.f_2 newThreadScheduler;

    public Schedulers() {
        i_2 hook = h_2.f.e();
        f_2 computationOverride = hook.a();
        if (computationOverride != null) {
            this.computationScheduler = computationOverride;
        } else {
            h2.f_2 namedThreadFactory = new h2.f_2("RxComputationScheduler-");
            this.computationScheduler = new b_2(namedThreadFactory);
        }
        f_2 ioOverride = hook.b();
        if (ioOverride != null) {
            this.ioScheduler = ioOverride;
        } else {
            h2.f_2 namedThreadFactory2 = new h2.f_2("RxIoScheduler-");
            this.ioScheduler = new a_2(namedThreadFactory2);
        }
        h2.f_2 namedThreadFactory3 = new h2.f_2("RxNewThreadScheduler-");
        this.newThreadScheduler = new f2.f_2(namedThreadFactory3);
    }

    public static Schedulers getInstance() {
        while (true) {
            AtomicReference<Schedulers> atomicReference = instance;
            Schedulers schedulers = atomicReference.get();
            if (schedulers != null) {
                return schedulers;
            }
            Schedulers schedulers2 = new Schedulers();
            boolean z = false;
            while (true) {
                // Only one thread's compareAndSet from null succeeds; a failure with a non-null
                // value means another thread won, and the loop exits.
                if (atomicReference.compareAndSet(null, schedulers2)) {
                    z = true;
                    break;
                } else if (atomicReference.get() != null) {
                    break;
                }
            }
            if (z) {
                return schedulers2;
            }
            // The losing instance is never published, so each of its members of type f2.i_2 gets
            // shutdown() before the outer loop rereads and returns the winner.
            synchronized (schedulers2) {
                f_2 scheduler = schedulers2.computationScheduler;
                if (scheduler instanceof f2.i_2) {
                    ((f2.i_2) scheduler).shutdown();
                }
                f_2 scheduler2 = schedulers2.ioScheduler;
                if (scheduler2 instanceof f2.i_2) {
                    ((f2.i_2) scheduler2).shutdown();
                }
                f2.f_2 newThreadScheduler = schedulers2.newThreadScheduler;
                if ((Object) newThreadScheduler instanceof f2.i_2) {
                    ((f2.i_2) (Object) newThreadScheduler).shutdown();
                }
            }
        }
    }
}
