/*
 * Thread factory behind ScheduledTaskRunner's executor: each thread it makes gets the threadName
 * of the runner reached through the supplier. Every thread of one runner therefore carries the
 * same name.
 */
package app.session;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final ScheduledTaskRunner.ScheduledThreadFactorySupplier supplier;

    public NamedThreadFactory(ScheduledTaskRunner.ScheduledThreadFactorySupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // The name is read when the thread is created, from the runner the supplier was built
        // with.
        thread.setName(this.supplier.runner.threadName);
        return thread;
    }
}
