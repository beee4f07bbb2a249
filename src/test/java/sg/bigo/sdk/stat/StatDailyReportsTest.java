/*
 * Checks that the daily work run at each stat start sends the storage report 0501010 only when its
 * day pref is not today. The App's own start is settled first. The storage day is then set to
 * yesterday and the app-report day to today, and the queued task is run directly. The report must
 * carry the storage and device fields and move the pref to today, and a second run on the same day
 * must not send again. The static helpers are shared with StatChannelReportTest.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPrefs;
import app.prefs.PrefDelegate;
import app.stat2.StatManager;
import app.task.DelayedTask;
import app.util.CalendarUtils;

/**
 * J17: the storage report (0501010) the stat client's start queues once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class StatDailyReportsTest {
    static final int today = CalendarUtils.getCurrentYearDay();

    @Test
    public void theStorageReportIsSentOnTheFirstStartOfADayOnly() throws Exception {
        settleTheStart();
        setDay(AppPrefs.lastStorageReportedPref, 1, today - 1);
        setDay(AppPrefs.lastDayAppReportedPref, 0, today);
        StatCollector collector = new StatCollector();
        // the daily work StatManager.init queues at each start
        new DelayedTask(2).run();

        List<String> storage = collector.awaitEvents("0501010", 1);
        assertEquals(storage.toString(), 1, storage.size());
        for (String field : new String[]{"package_size=", "user_used_disk_size=", "internal_free_space=",
                "ex_card_capacity=", "cpu_core=", "total_mem="}) {
            assertTrue(field, storage.get(0).contains(field));
        }
        assertEquals(Integer.valueOf(today), day(AppPrefs.lastStorageReportedPref, 1));

        new DelayedTask(2).run();
        // Asking for two events waits the full ~20 s bound, so a second upload has its chance to
        // arrive before a count of one is asserted.
        assertEquals("the same day's next start", 1, collector.awaitEvents("0501010", 2).size());
    }

    /** Lets the reports of the App's own start (if it queued them) finish before the test sets its days. */
    static void settleTheStart() throws Exception {
        StatCollector.freshClient();
        // Up to 50 polls of 100 ms, until both days read today, meaning the App's start has marked
        // both reports as done.
        for (int i = 0; i < 50 && !(Integer.valueOf(today).equals(day(AppPrefs.lastStorageReportedPref, 1))
                && Integer.valueOf(today).equals(day(AppPrefs.lastDayAppReportedPref, 0))); i++) {
            // the package size arrives through the main looper
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // the prefs are set before the reports are measured and sent: wait until the uploads stop
        for (long size = -1, i = 0; i < 10 && size != video.like.wallpaper.ApmStandIns.mark(); i++) {
            size = video.like.wallpaper.ApmStandIns.mark();
            Thread.sleep(2000);
        }
    }

    /**
     * property is the index into AppPrefs.properties that the pref is read under. These tests pair
     * 0 with lastDayAppReportedPref and 1 with lastStorageReportedPref.
     */
    static Integer day(PrefDelegate pref, int property) {
        return pref.getValue(AppPrefs.instance, AppPrefs.properties[property]);
    }

    static void setDay(PrefDelegate pref, int property, int day) {
        pref.setValue(AppPrefs.instance, AppPrefs.properties[property], day);
    }

    /** Starts the stat client again, as the next process start of the App does. */
    static void restartStatClient() {
        StatManager.statClient = null;
        StatManager.init(RuntimeEnvironment.getApplication());
    }
}
