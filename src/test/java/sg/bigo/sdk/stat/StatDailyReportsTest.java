package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPrefs;
import app.prefs.PrefDelegate;
import app.report.ChannelReporter;
import app.stat2.StatManager;
import app.util.CalendarUtils;

/**
 * J17 and J18: the daily reports the stat client's start queues: storage (0501010) and the channel
 * table (0104021), each once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class StatDailyReportsTest {
    private final int today = CalendarUtils.getCurrentYearDay();

    @Test
    public void theStorageReportIsSentOnTheFirstStartOfADayOnly() throws Exception {
        settleTheStart();
        setDay(AppPrefs.lastStorageReportedPref, 1, today - 1);
        setDay(AppPrefs.lastDayAppReportedPref, 0, today);
        StatCollector collector = new StatCollector();
        restartStatClient();

        List<String> storage = collector.awaitEvents("0501010", 1);
        assertEquals(1, storage.size());
        for (String field : new String[]{"package_size=", "user_used_disk_size=", "internal_free_space=",
                "ex_card_capacity=", "cpu_core=", "total_mem="}) {
            assertTrue(field, storage.get(0).contains(field));
        }
        assertEquals(Integer.valueOf(today), day(AppPrefs.lastStorageReportedPref, 1));

        setDay(AppPrefs.lastDayAppReportedPref, 0, today - 1);
        restartStatClient();
        assertEquals("the start's other daily report", 1, collector.awaitEvents("0104021", 1).size());
        Thread.sleep(500);
        assertEquals(1, collector.events("0501010").size());
    }

    @Test
    public void theChannelReportSendsTheChannelTableOnceADay() throws Exception {
        settleTheStart();
        setDay(AppPrefs.lastDayAppReportedPref, 0, today - 1);
        setDay(AppPrefs.lastStorageReportedPref, 1, today);
        StatCollector collector = new StatCollector();
        restartStatClient();

        List<String> reports = collector.awaitEvents("0104021", 1);
        assertEquals(1, reports.size());
        String report = reports.get(0);
        for (Object entry : ChannelReporter.channelMap.entrySet()) {
            Map.Entry<?, ?> channel = (Map.Entry<?, ?>) entry;
            assertTrue(report, report.contains(" " + channel.getKey() + "=" + channel.getValue()));
        }
        assertEquals(Integer.valueOf(today), day(AppPrefs.lastDayAppReportedPref, 0));

        setDay(AppPrefs.lastStorageReportedPref, 1, today - 1);
        restartStatClient();
        assertEquals("the start's other daily report", 1, collector.awaitEvents("0501010", 1).size());
        Thread.sleep(500);
        assertEquals(1, collector.events("0104021").size());
    }

    /** Lets the reports of the App's own start (if it queued them) finish before the test sets its days. */
    private void settleTheStart() throws Exception {
        StatCollector.freshClient();
        for (int i = 0; i < 50 && !(Integer.valueOf(today).equals(day(AppPrefs.lastStorageReportedPref, 1))
                && Integer.valueOf(today).equals(day(AppPrefs.lastDayAppReportedPref, 0))); i++) {
            Thread.sleep(100);
        }
        // the prefs are set before the reports are measured and sent: wait until the uploads stop
        java.io.File log = new java.io.File("target/stubs/received.log");
        for (long size = -1, i = 0; i < 10 && size != log.length(); i++) {
            size = log.length();
            Thread.sleep(2000);
        }
    }

    private static Integer day(PrefDelegate pref, int property) {
        return pref.getValue(AppPrefs.instance, AppPrefs.properties[property]);
    }

    private static void setDay(PrefDelegate pref, int property, int day) {
        pref.setValue(AppPrefs.instance, AppPrefs.properties[property], day);
    }

    /** Starts the stat client again, as the next process start of the App does. */
    private static void restartStatClient() {
        StatManager.statClient = null;
        StatManager.init(RuntimeEnvironment.getApplication());
    }
}
