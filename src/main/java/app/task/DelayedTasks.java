/*
 * Static holder of one ready-made Runnable, so every caller posts the same instance and can
 * compare it by reference.
 */
package app.task;

import app.crash.CrashPlugin;

/**
 * Work the crash plugin posts after start-up.
 */
public final class DelayedTasks {

    /** Re-sends the crash report saved by the last run (then its log upload). */
    public static final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            CrashPlugin.CrashPluginAccess.resendStatisReports();
        }
    };

    private DelayedTasks() {
    }
}
