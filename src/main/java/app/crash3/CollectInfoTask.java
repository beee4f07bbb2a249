/*
 * Runs on AsyncExecutors.executor to fill a crash's details: the reporter's collectSpecificInfo
 * first, then collectCommonInfo. Each step is guarded, so a failure in one does not skip the
 * other.
 */
package app.crash3;

import app.crash2.CrashInfoBase;
import app.log.GlobalLogger;

import java.util.concurrent.CountDownLatch;

public final class CollectInfoTask implements Runnable {

    private static final String TAG = "CrashReport";

    public final AbstractCrashReporter reporter;
    public final CrashInfoBase crash;
    public final CountDownLatch latch;

    public CollectInfoTask(AbstractCrashReporter reporter,
                           CrashInfoBase crash,
                           CountDownLatch latch) {
        this.reporter = reporter;
        this.crash = crash;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            try {
                GlobalLogger.error(TAG, "collectSpecificInfo start");
                reporter.collectSpecificInfo(crash);

            } catch (Throwable t) {
                GlobalLogger.error(TAG, "collectSpecificInfo failed", t);
            }

            try {
                GlobalLogger.error(TAG, "collectCommonInfo start");
                AbstractCrashReporter.collectCommonInfo(reporter, crash);
            } catch (Throwable t) {
                GlobalLogger.error(TAG, "collectCommonInfo failed", t);
            }

        } finally {
            // Counting down in finally releases handleCrash's wait even when both steps fail.
            latch.countDown();
        }
    }
}
