/*
 * Sends one plugin event to every registered listener in list order. ReportTask runs the same
 * dispatch on this reporter's executor.
 */
package report;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import apm.listener.PluginEventListener;
import plugin.PluginBase;
import plugin.StartupTask;

/**
 * Hands plugin events to the hub's listeners, directly (crashes) or on its own thread (ReportTask).
 */
public final class EventReporter {

    /**
     * One daemon thread, so queued reports run one at a time in submit order and never keep the
     * JVM alive.
     */
    public final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "apm-report");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Copy-on-write, so listeners can be added while a dispatch iterates.
     */
    public final List<PluginEventListener> listeners = new CopyOnWriteArrayList<>();

    public void dispatch(PluginBase plugin, StartupTask event) {
        for (PluginEventListener listener : listeners) {
            try {
                listener.onEvent(plugin, event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
