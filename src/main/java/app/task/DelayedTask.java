/*
 * Each daily report is gated by a stored year-day. A report runs when no day is stored or when the
 * stored day differs from today's, so it runs at most once per day while the preference holds.
 */
package app.task;

import app.prefs.AppPrefs;
import app.report.ChannelReporter;
import app.report.StorageStatReporter;
import app.report.StorageStatTask;
import app.util.CalendarUtils;

/**
 * Work StatManager.init queues on the background pool once the stat client exists. Index 2 sends
 * the channel report ("0104021") and the storage report ("0501010"), each when it has not
 * been sent today; other indexes do nothing.
 */
public final class DelayedTask implements Runnable {
    public final int index;

    public DelayedTask(int index) {
        this.index = index;
    }

    @Override
    public final void run() {
        if (index == 2) {
            Integer lastAppDay = AppPrefs.lastDayAppReportedPref.getValue(AppPrefs.instance, AppPrefs.properties[0]);
            // The null check comes first because comparing with an int unboxes the Integer; a
            // missing preference therefore counts as not yet sent.
            if (lastAppDay == null || lastAppDay != CalendarUtils.getCurrentYearDay()) {
                // The day is saved before the channel report runs, so a report that fails is not
                // tried again until the next day.
                AppPrefs.lastDayAppReportedPref.setValue(AppPrefs.instance, AppPrefs.properties[0], CalendarUtils.getCurrentYearDay());
                new ChannelReporter().reportChannels();
            }
            Integer lastDay = AppPrefs.lastStorageReportedPref.getValue(AppPrefs.instance, AppPrefs.properties[1]);
            // Nothing in this class writes the storage preference, unlike the channel branch
            // above.
            if (lastDay == null || lastDay != CalendarUtils.getCurrentYearDay()) {
                StorageStatReporter reporter = new StorageStatReporter();
                // The task runs on the current thread, and the same reporter is shared with the
                // callback built for it.
                new StorageStatTask(reporter, new StorageStatReporter.StorageInfoCallback(reporter)).run();
            }
        }
    }
}
