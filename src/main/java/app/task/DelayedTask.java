package app.task;

import app.prefs.AppPrefs;
import app.report.StorageStatReporter;
import app.report.StorageStatTask;
import app.util.CalendarUtils;

/**
 * Work StatManager.init queues on the background pool once the stat client exists. Index 2 sends
 * the storage report ("0501010") when it has not been sent today; other indexes do nothing.
 */
public final class DelayedTask implements Runnable {
    public final int index;

    public DelayedTask(int index) {
        this.index = index;
    }

    @Override
    public final void run() {
        if (index == 2) {
            Integer lastDay = AppPrefs.lastStorageReportedPref.getValue(AppPrefs.instance, AppPrefs.properties[1]);
            if (lastDay == null || lastDay != CalendarUtils.getCurrentYearDay()) {
                StorageStatReporter reporter = new StorageStatReporter();
                new StorageStatTask(reporter, new StorageStatReporter.StorageInfoCallback(reporter)).run();
            }
        }
    }
}
