/*
 * Uncaught-exception handler that turns a thread's throwable into a JavaCrashInfo, reports it
 * through JavaCrashReporter.handleCrash, and then passes it on to the handler that was installed
 * before it.
 */
package app.crash3;

import app.crash2.JavaCrashInfo;
import app.log.GlobalLogger;

public final class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashReport";

    public UncaughtCrashHandler(JavaCrashReporter reporter, Thread.UncaughtExceptionHandler defaultHandler) {
        this.reporter = reporter;
        this.defaultHandler = defaultHandler;
    }

    public final JavaCrashReporter reporter;
    // 原先设置的处理器
    public final Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Locking on the reporter makes concurrent uncaught crashes report one at a time, and
        // handlingCrash stays true for the whole handling.
        synchronized (reporter) {
            // set flag
            reporter.handlingCrash.set(true);

            try {
                // A null thread or throwable is only logged, but the previous handler is still
                // called with the same arguments.
                if (thread == null) {
                    GlobalLogger.error(TAG, "Could not handle uncaught exception; null thread");

                } else if (throwable == null) {
                    GlobalLogger.error(TAG, "Could not handle uncaught exception; null throwable");

                } else {
                    JavaCrashInfo crashInfo = new JavaCrashInfo(throwable, thread, false);
                    reporter.handleCrash(crashInfo);
                }
            } catch (Throwable t) {
                GlobalLogger.error(TAG, "An error occurred in the uncaught exception handler", t);

            } finally {
                // call original handler
                if (defaultHandler != null) {
                    // handlingCrash is cleared only after the previous handler returns.
                    defaultHandler.uncaughtException(thread, throwable);
                }

                reporter.handlingCrash.set(false);
            }
        }
    }
}
