/*
 * Runnable that hands one Java crash report to the plugin's Java reporter, so handling can run on
 * an executor instead of the calling thread.
 */
package app.crash;

import app.crash2.JavaCrashInfo;

public final class ReportTask implements Runnable {
    public final CrashPlugin plugin;
    public final JavaCrashInfo report;

    @Override
    public final void run() {
        plugin.javaCrashHandler.handleCrash(report);
    }
    
    public ReportTask(CrashPlugin plugin, JavaCrashInfo report) {
        this.plugin = plugin;
        this.report = report;
    }
}
