package apm.core;

import runtime.ParamChecks;
import plugin.PluginBase;

import java.util.Iterator;

/**
 * Keeps the latest uncaught throwable on the hub, then passes it to the previous default handler.
 * A second crash overwrites the first. Both arguments must be non-null.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final ApmHub hub;
    private final Thread.UncaughtExceptionHandler previous;

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        ParamChecks.checkNotNull("thread", thread);
        ParamChecks.checkNotNull("throwable", throwable);
        ApmHub hub = this.hub;
        // Stored before the plugin loop runs.
        hub.crashInfo.throwable = throwable;
        Iterator<PluginBase> it = hub.plugins.iterator();
        while (it.hasNext()) {
            it.next().getClass();
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    public CrashHandler(ApmHub hub, Thread.UncaughtExceptionHandler previous) {
        this.hub = hub;
        this.previous = previous;
    }
}
