package app.crash;

import app.crash2.JavaCrashInfo;

/**
 * When executed on an executor, hands the report to the plugin's Java crash handler off the
 * calling thread.
 */
public final class ReportTask implements Runnable {
    public final CrashPlugin pl;
    public final JavaCrashInfo report;

    @Override
    public final void run() {
        pl.javaCrashHandler.handleCrash(report);
    }
    
    public ReportTask(CrashPlugin pl, JavaCrashInfo report) {
        this.pl = pl;
        this.report = report;
    }
}
