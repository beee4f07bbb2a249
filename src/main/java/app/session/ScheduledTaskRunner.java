/*
 * Runs Function0 tasks on one background thread named by the caller and reports failures instead
 * of letting them escape. The constructor puts a supplier into a Lazy. That supplier builds a
 * one-thread scheduled pool through NamedThreadFactory. submit forces the Lazy on its first call
 * and wraps each task in an error-reporting Runnable.
 */
package app.session;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import runtime.ParamChecks;
import app.device2.AppHelper;
import app.stat.StatSendTracker;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class ScheduledTaskRunner {
    public final StatSendTracker monitor;
    /**
     * No thread exists until the first submit reads this value.
     */
    public final Lazy<ScheduledExecutorService> executor;
    public final String threadName;

    /**
     * monitor may be null; both error handlers in submit check it before reporting.
     */
    public ScheduledTaskRunner(String threadName, StatSendTracker monitor) {
        ParamChecks.checkParameter("threadName", threadName);
        this.threadName = threadName;
        this.monitor = monitor;
        final ScheduledThreadFactorySupplier scheduledThreadFactorySupplier = new ScheduledThreadFactorySupplier(ScheduledTaskRunner.this);
        // The Lazy holds the supplier below, so the executor and its thread are created on
        // first read rather than here.
        executor = LazyKt.lazy(scheduledThreadFactorySupplier);
    }

    /**
     * Lazily creates the single-thread scheduled executor whose thread is named after the enclosing
     * ScheduledTaskRunner's threadName.
     */
    static final class ScheduledThreadFactorySupplier implements Function0<ScheduledExecutorService> {
        final ScheduledTaskRunner runner;

        ScheduledThreadFactorySupplier(ScheduledTaskRunner runner) {
            this.runner = runner;
        }

        @Override
        public final ScheduledExecutorService invoke() {
            // With a pool size of 1, submitted tasks run one at a time on the same named thread.
            return Executors.newScheduledThreadPool(1, new NamedThreadFactory(this));
        }

    }


    public final void submit(final Function0<?> task) {
        try {
            // Errors from creating the executor or from submit itself reach the outer catch;
            // errors thrown by the task reach the inner catch on the worker thread.
            executor.getValue().submit(new Runnable() {
                @Override
                public final void run() {
                    try {
                        task.invoke();
                    } catch (Throwable e) {
                        StatSendTracker tracker = monitor;
                        if (tracker != null) {
                            tracker.recordError(e);
                        }
                        AppHelper.logException(e);
                    }
                }
            });
        } catch (Throwable e) {
            // Same reporting as the inner handler, so a failed submission never throws to the
            // caller.
            StatSendTracker tracker = monitor;
            if (tracker != null) {
                tracker.recordError(e);
            }
            AppHelper.logException(e);
        }
    }
}
