/*
 * Keeps a short text trace of activity lifecycle events in SessionState.activityTrace and posts
 * one boot statistic per session. Each hook appends the activity's simple class name with a code
 * letter, and foreground and background append "fg;" and "bg;". On the first activity start, a
 * session begun on an earlier calendar day is ended. Then, in the main process only, a CrashStat
 * with boot_flag, package and version names and StatParams values is posted and the session is
 * marked as started.
 */
package app.crash;

import android.app.Activity;

import app.crash.CrashPlugin.CrashPluginAccess;
import app.crash2.CrashStat;
import app.toast.ActivityLifecycleTracker;
import app.util.CalendarUtils;
import app.util.ProcessNameProvider;
import app.util.LogFileUtils;
import app.stat.StatParams;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LifecycleTracker extends ActivityLifecycleTracker {

    @Override
    public final void onActivityCreatedHook(Activity activity) {
        SessionState.activityTrace.add(activity.getClass().getSimpleName() + ",c;");
    }

    @Override
    public final void onActivityDestroyedHook(Activity activity) {
        SessionState.activityTrace.add(activity.getClass().getSimpleName() + ",d;");
    }

    @Override
    public final void onActivityPausedHook(Activity activity) {
        SessionState.activityTrace.add(activity.getClass().getSimpleName() + ",p;");
    }

    @Override
    public final void onActivityResumedHook(Activity activity) {
        SessionState.activityTrace.add(activity.getClass().getSimpleName() + ",r;");
    }

    @Override
    public final void onFirstActivityStarted() {
        // For example, a session started at 23:50 with the app returning at 00:10 the next day
        // counts as a different day, so a new boot report is posted. Both calendars use the
        // default time zone.
        if (SessionState.sessionActive) {
            // A new day starts a new session
            long lastTime = SessionState.sessionStartTime;
            long curTime = System.currentTimeMillis();
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(lastTime);
            Calendar curCal = Calendar.getInstance();
            curCal.setTimeInMillis(curTime);
            if (!CalendarUtils.isSameDay(lastCal, curCal)) {
                SessionState.sessionActive = false;
            }
        }

        SessionState.activityTrace.add("fg;");

        boolean inSession = SessionState.sessionActive;
        if (!inSession) {

            boolean isMainProcess = ProcessNameProvider.isMainProcess(ProcessNameProvider.getProcessName());
            // Outside the main process the state is left unchanged, so the next first start
            // tries again.
            if (!isMainProcess) {
                return;
            }

            String packageName = LogFileUtils.getPackageName();
            if (packageName == null) {
                packageName = "";
            }

            String versionName = LogFileUtils.getVersionName();
            if (versionName == null) {
                versionName = "";
            }

            Map extras = new LinkedHashMap();

            // requireInstance throws if the hub or plugin is missing; that exception leaves this
            // callback before any session state is set.
            DeferConfigProvider provider = CrashPluginAccess.requireInstance().config.deferConfigProvider;
            provider.onInit();

            extras.putAll(StatParams.values);
            // "true" only for the first boot report in this process, since firstReport is set to
            // false after posting and never reset here.
            extras.put("first_report", String.valueOf(SessionState.firstReport));

            Map map = new LinkedHashMap();
            map.put("boot_flag", "true");
            map.put("package_name", packageName);
            map.put("version_name", versionName);
            // The three fixed keys go in first. An extras key with the same name replaces its
            // value but keeps its original position in the LinkedHashMap.
            map.putAll(extras);

            CrashStat stat = new CrashStat(map);
            CrashPluginAccess.postException(stat);

            SessionState.sessionStartTime = System.currentTimeMillis();
            SessionState.sessionActive = true;
            SessionState.firstReport = false;
        }


    }

    @Override
    public final void onAllActivitiesStopped() {
        // Backgrounding only adds a trace entry. This class clears sessionActive only on a day
        // change.
        SessionState.activityTrace.add("bg;");
    }

}
