/*
 * Reads the exit history through ActivityManager inside a Lazy, so the system call happens on the
 * first access and the same list is returned afterward.
 */
package app.trace;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.util.List;

import app.module.AppContext;
import app.util.LogFileUtils;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The system's records of this app's past process exits (API 30+).
 */
public final class ExitRecords {

    /** All records for the package, read once per process. */
    public static final Lazy<List<ApplicationExitInfo>> latestRecordsLazy = LazyKt.lazy(() -> getHistoricalExitInfo(
            (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE), LogFileUtils.getPackageName()));

    private ExitRecords() {
    }

    public static List<ApplicationExitInfo> getHistoricalExitInfo(ActivityManager am, String packageName) {
        // A pid of 0 and a maximum of 0 ask for every recorded exit of any process of the package;
        // this call only exists from API 30.
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
