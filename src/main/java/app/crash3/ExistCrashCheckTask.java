/*
 * Runnable wrapper that runs AppHelper.reportExistingCrashes for one path and logs any failure,
 * with its message, instead of rethrowing it.
 */
package app.crash3;

import app.device2.AppHelper;
import app.log.LogFacade;

// ============================================================
// 检查以前遗留的崩溃
// ============================================================
public final class ExistCrashCheckTask implements Runnable {

    public final AppHelper checker;
    public final String path;

    public ExistCrashCheckTask(AppHelper checker, String path) {
        this.checker = checker;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            AppHelper.reportExistingCrashes(checker, path);

        } catch (Throwable t) {
            LogFacade.error("ExistCrashChecker", "check failed: " + t.getMessage(), t);
        }
    }
}
