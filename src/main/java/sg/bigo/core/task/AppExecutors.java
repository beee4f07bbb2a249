/*
 * Lazily builds one process-wide set of three fixed pools and routes each task to a pool by kind;
 * any kind other than 2 or 3 falls to the background pool. schedule adapts the background pool
 * into an RxJava scheduler for delayed tasks.
 */
package sg.bigo.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.schedulers.Schedulers;
import thread.NamedThreadFactory;

/**
 * The app's thread pools by kind: 1 background work, 2 disk and media, 3 network requests.
 */
public final class AppExecutors {

    /**
     * Volatile for the double-checked locking in get, so no thread sees a half-built instance.
     */
    private static volatile AppExecutors instance;

    /**
     * Two threads, one priority step below normal, so background work yields to the other pools.
     */
    private final ExecutorService background =
            Executors.newFixedThreadPool(2, new NamedThreadFactory(Thread.NORM_PRIORITY - 1, "app-bg"));
    private final ExecutorService io =
            Executors.newFixedThreadPool(2, new NamedThreadFactory(Thread.NORM_PRIORITY, "app-io"));
    /**
     * Three threads, one more than the other pools, so up to three requests run at once.
     */
    private final ExecutorService network =
            Executors.newFixedThreadPool(3, new NamedThreadFactory(Thread.NORM_PRIORITY, "app-net"));

    /**
     * Builds the pools early; get builds them on first use anyway.
     */
    public static void init() {
        get();
    }

    /**
     * The lock is taken only while instance is still null, so later calls cost one volatile read.
     */
    public static AppExecutors get() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    /** Runs the task on the pool of the given kind. */
    public void execute(int kind, Runnable task) {
        (kind == 2 ? io : kind == 3 ? network : background).execute(task);
    }

    /** Runs the task on the background pool after the delay; unsubscribing cancels it. */
    public Subscription schedule(long delayMillis, Runnable task) {
        // Each call makes a new worker; the returned Subscription cancels the run if it is still
        // pending.
        return Schedulers.from(background).createWorker().schedule(task::run, delayMillis, TimeUnit.MILLISECONDS);
    }
}
