package app.thread;

import java.util.concurrent.ThreadFactory;

/**
 * Creates threads that all share one fixed, unnumbered name and daemon flag, both set at
 * construction.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final boolean daemon;
    public final String threadName;

    public NamedThreadFactory(boolean daemon, String threadName) {
        this.threadName = threadName;
        this.daemon = daemon;
    }

    @Override public final Thread newThread(Runnable runnable) {
        Thread result = new Thread(runnable, threadName);
        result.setDaemon(daemon);
        return result;
    }
}
