/*
 * Checks that a restart of the stat client sends the channel report 0104021 once a day. The App's
 * own start is settled first. The app-report day is then set to yesterday and the storage day to
 * today, so only the channel report is due. After the restart the single upload must list every
 * channelMap entry and move the day pref to today. A second restart is proven by its storage
 * report, and it must leave 0104021 at one.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sg.bigo.sdk.stat.StatDailyReportsTest.day;
import static sg.bigo.sdk.stat.StatDailyReportsTest.restartStatClient;
import static sg.bigo.sdk.stat.StatDailyReportsTest.setDay;
import static sg.bigo.sdk.stat.StatDailyReportsTest.settleTheStart;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPrefs;
import app.report.ChannelReporter;
import app.util.CalendarUtils;

/**
 * J18: the channel report (0104021) the stat client's start queues once a day (a class of its own: a
 * test after another one in the same process would see that one's queued daily reports).
 */
@RunWith(RobolectricTestRunner.class)
public class StatChannelReportTest {
    private final int today = CalendarUtils.getCurrentYearDay();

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
        // The 0501010 wait shows that the second start ran. The extra half second gives a late
        // duplicate 0104021 upload time to arrive before the count.
        Thread.sleep(500);
        assertEquals(1, collector.events("0104021").size());
    }
}
