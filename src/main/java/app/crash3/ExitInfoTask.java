/*
 * Runnable that clears the stored exit-info JSON and, on Android 11 and later, logs whether
 * low-memory-kill reporting is supported together with the most recent historical exit record.
 */
package app.crash3;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.module.AppContext;
import app.util.LogFileUtils;
import app.crash.CrashPlugin;
import app.lorridex.CrashStatisStore;
import app.log.GlobalLogger;
import app.trace.ExitRecords;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ExitInfoTask implements Runnable {

    private static final String TAG = "CrashExitInfoSource";

    public static final ExitInfoTask instance = new ExitInfoTask();

    @Override
    public final void run() {
        // Called before touching preferences. The clearing below runs outside the try, so its
        // failures propagate, while errors in the logging part are ignored.
        CrashPlugin.CrashPluginAccess.requireInstance();

        // 清空保存的退出信息
        CrashStatisStore.getPrefs().edit().putString("crash_exit_info_json", "").commit();

        // 打印上次退出原因
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager am = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
                List exitInfoList = ExitRecords.getHistoricalExitInfo(am, LogFileUtils.getPackageName());

                // firstOrNull makes the log show null when there is no exit record.
                GlobalLogger.error(TAG, "isLowMemoryKillReportSupported: " + ActivityManager.isLowMemoryKillReportSupported()
                        + ", last exit reason: " + CollectionsKt.firstOrNull((Iterable) exitInfoList));
            }
        } catch (Throwable ignore) {

        }
    }
}
