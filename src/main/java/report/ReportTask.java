/*
 * Binds a reporter, plugin and event so that one dispatch can be queued as a Runnable. run makes
 * the call on whatever thread executes it.
 */
package report;

import plugin.PluginBase;
import plugin.StartupTask;

/**
 * Dispatches one plugin event on the reporter's executor.
 */
public final class ReportTask implements Runnable {

    private final EventReporter reporter;
    private final PluginBase plugin;
    private final StartupTask event;

    public ReportTask(EventReporter reporter, PluginBase plugin, StartupTask event) {
        this.reporter = reporter;
        this.plugin = plugin;
        this.event = event;
    }

    @Override
    public void run() {
        // dispatch catches listener failures, so those never escape run.
        reporter.dispatch(plugin, event);
    }
}
