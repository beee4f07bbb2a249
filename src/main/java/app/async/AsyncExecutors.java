/*
 * Static holder of one scheduled executor backed by a single normal-priority thread created
 * through NamedThreadFactory.
 */
package app.async;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import thread.NamedThreadFactory;

/**
 * One background thread for the monitoring and upload work, with delayed runs.
 */
public final class AsyncExecutors {

    public static final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(Thread.NORM_PRIORITY, "async"));

    private AsyncExecutors() {
    }

    /**
     * With one core thread, due tasks run one at a time, so a long task delays the next one. The
     * returned future is dropped, so a task can't be cancelled through this method.
     */
    public static void schedule(long delayMillis, Runnable task) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
