/*
 * Seeds the ActivityManager shadow with four exit records before the app's own onCreate runs, then
 * waits for ExitInfoReporter's result in the sys_exit_info_record pref. Exits of the main and
 * ":service" processes are counted by reason and posted as one MiscStat per process. The ":other"
 * record, though newest, is not taken as latest_other, which stays at the ":service" time. The
 * pref keeps the newest exit time per group, the post time and totals reset to zero. A second
 * direct run of ExitInfoReporter over the same records must count nothing.
 */
package app.crash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.crash2.MiscStat;
import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;

/**
 * J31: 10 s after start the system's exit records of the main and ":service" processes are counted,
 * posted once a day and kept in the sys_exit_info_record pref so that no exit is counted twice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmExitInfoTest.DeviceWithPastExits.class)
public class ApmExitInfoTest {

    /** The system holds exit records of the app's earlier processes when the app starts. */
    public static class DeviceWithPastExits extends ApmFreshProcessApp {
        /**
         * Time at which the records were made; the test reads it to compute the expected
         * timestamps.
         */
        static long now;

        @Override
        public void onCreate() {
            now = System.currentTimeMillis();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Added before super.onCreate, so the records already exist when the app's start-up
            // work runs.
            shadowOf(am).addApplicationExitInfo(exit("video.like.wallpaper", ApplicationExitInfo.REASON_CRASH, now - 3000));
            shadowOf(am).addApplicationExitInfo(exit("video.like.wallpaper", ApplicationExitInfo.REASON_ANR, now - 2000));
            shadowOf(am).addApplicationExitInfo(exit("video.like.wallpaper:service", ApplicationExitInfo.REASON_LOW_MEMORY, now - 1000));
            shadowOf(am).addApplicationExitInfo(exit("video.like.wallpaper:other", ApplicationExitInfo.REASON_CRASH, now - 500));
            super.onCreate();
        }
    }

    @Test
    public void exitRecordsAreCountedPostedAndKept() throws Exception {
        long now = DeviceWithPastExits.now;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jni_crash_sdk", 0);

        String saved = null;
        // Up to 200 waits of 100 ms, since the reporter runs about 10 s after start.
        for (int i = 0; i < 200 && saved == null; i++) {
            Thread.sleep(100);
            saved = prefs.getString("sys_exit_info_record", null);
        }

        assertNotNull("record kept", saved);
        JSONObject record = new JSONObject(saved);
        // The newest main-process exit is the ANR at now - 2000, not the crash at now - 3000.
        assertEquals(now - 2000, record.getLong("latest_main"));
        assertEquals(now - 1000, record.getLong("latest_other"));
        // A report_time at or after the moment the records were made shows it was set during this
        // run.
        assertTrue("posted today", record.getLong("report_time") >= now);
        assertEquals("counts start again after posting", 0, record.getInt("total_main"));
        List<Map<?, ?>> posted = new ArrayList<>();
        for (StartupTask event : ApmFreshProcessApp.events) {
            if (event instanceof MiscStat) {
                posted.add(((MiscStat) event).data);
            }
        }
        assertEquals(2, posted.size());
        assertEquals("video.like.wallpaper", posted.get(0).get("process_name"));
        // Two exits of the main process: one crash and one ANR.
        assertEquals("2", posted.get(0).get("r_total"));
        assertEquals("1", posted.get(0).get("r_" + ApplicationExitInfo.REASON_CRASH));
        assertEquals("1", posted.get(0).get("r_" + ApplicationExitInfo.REASON_ANR));
        assertEquals("video.like.wallpaper:service", posted.get(1).get("process_name"));
        assertEquals("1", posted.get(1).get("r_" + ApplicationExitInfo.REASON_LOW_MEMORY));

        // Runs the reporter again on the same records to show that the kept latest times filter
        // them all out.
        new ExitInfoReporter().run();
        record = new JSONObject(prefs.getString("sys_exit_info_record", null));
        assertEquals("the same exits are not counted again", 0, record.getInt("total_main"));
        assertEquals(0, record.getInt("total_other"));
    }

    private static ApplicationExitInfo exit(String process, int reason, long time) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason).setTimestamp(time).build();
    }
}
