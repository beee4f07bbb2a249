package apm.core;

import runtime.ParamChecks;
import plugin.PluginBase;

import java.util.Iterator;

/**
 * Keeps the latest uncaught throwable on the hub. A second crash overwrites the first. Both
 * arguments must be non-null.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final ApmHub state;

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        ParamChecks.checkNotNull("thread", thread);
        ParamChecks.checkNotNull("throwable", th);
        ApmHub hub = this.state;
        // Stored before the plugin loop runs.
        hub.store.throwable = th;
        Iterator<PluginBase> it = hub.plugins.iterator();
        while (it.hasNext()) {
            it.next().getClass();
        }
    }

    public CrashHandler(ApmHub state2) {
        this.state = state2;
    }
}
