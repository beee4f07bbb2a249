/*
 * Calls the default uncaught-exception handler directly with a newly built exception and checks
 * what it leaves behind. That includes the throwable and thread recorded in
 * ApmFreshProcessApp.systemHandler, the saved report and per-tag day counts in the jni_crash_sdk
 * prefs, an xlog line, and CrashStat entries in events. It also includes the 050101999 line at the
 * collector. The limit cases seed crash_reported_tags and last_crash_report_time before crashing,
 * as earlier crashes of the day would have left them. tagOf computes keys with CrashTags.crashTag,
 * so seeded counts sit under the key the asserts read back.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.crash2.CrashStat;
import app.crash2.JavaCrashInfo;
import app.crash3.CrashTags;
import plugin.StartupTask;

import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J25: an uncaught Java crash goes through the app's handler to the stat client, then ends the
 * process; at most 5 reports a day of one kind and 20 of all uncaught ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmCrashTest {

    @Test
    public void uncaughtCrashIsReportedSavedLoggedAndHandedToTheSystemHandler() throws Exception {
        long mark = ApmStandIns.mark();
        String token = "apm-java-crash-" + UUID.randomUUID();
        Thread thread = new Thread("apm-crashing-thread");
        IllegalStateException crash = new IllegalStateException(token);

        // Invoked directly instead of throwing on a thread, so the test thread survives and the
        // asserts can run afterwards.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, crash);

        // assertSame proves that the very exception object and thread reached the earlier handler,
        // not a copy or wrapper.
        assertSame("the previous handler still ends the process", crash, ApmFreshProcessApp.systemHandler.throwable);
        assertSame(thread, ApmFreshProcessApp.systemHandler.thread);
        String saved = prefs().getString("crash_statis_report_msg", "");
        assertTrue("saved for re-send: " + saved, saved.contains(token) && saved.contains("\"crash_type\":\"java\""));
        // The saved copy lacks crash_report_first, while the event sent now carries it as true.
        assertFalse(saved.contains("crash_report_first"));
        String tag = new JSONObject(saved).getString("crash_thread_tag");
        // The first crash in a fresh process sets its tag's count for the day to 1.
        assertEquals("the day's count of its tag", 1, new JSONObject(prefs().getString("crash_reported_tags", "")).getInt(tag));
        assertNotNull("xlog line", awaitXlogLine("CrashReport: crash_message: " + token));
        String event = ApmStandIns.awaitLine(mark, "event 050101999", token);
        assertNotNull("050101999 reaches the collector", event);
        assertTrue(event, event.contains("crash_thread_name=apm-crashing-thread")
                && event.contains("crash_exception_name=java.lang.IllegalStateException")
                && event.contains("crash_report_first=true") && event.contains("from_apm=true"));
    }

    @Test
    public void fiveReportsOfOneKindADayStopTheSixthButNotTheProcessEnd() throws Exception {
        Throwable crash = newCrash("apm-sixth");
        // A count of 5 with a report time of now means this kind has already reached the day's
        // limit.
        seedCounts(new JSONObject().put(tagOf(crash), 5), System.currentTimeMillis());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, ApmFreshProcessApp.systemHandler.throwable);
        assertTrue("not reported", crashEvents().isEmpty());
        assertEquals("not saved", "", prefs().getString("crash_statis_report_msg", ""));
        // Still 5, so a refused report does not raise the count.
        assertEquals(5, new JSONObject(prefs().getString("crash_reported_tags", "")).getInt(tagOf(crash)));
    }

    @Test
    public void countsOfAnEarlierDayStartAgain() throws Exception {
        Throwable crash = newCrash("apm-next-day");
        // Exactly 24 h earlier falls on a previous day, so the old count of 5 no longer applies.
        seedCounts(new JSONObject().put(tagOf(crash), 5), System.currentTimeMillis() - 24L * 60 * 60 * 1000);

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, crashEvents().size());
        // The whole map is replaced by the new tag at 1, so the seeded 5 is gone.
        assertEquals("{\"" + tagOf(crash) + "\":1}", prefs().getString("crash_reported_tags", ""));
    }

    @Test
    public void twentyUncaughtReportsADayStopEveryKindWhileCaughtOnesDoNotCount() throws Exception {
        // a, b, c and d add up to 19 uncaught reports. e_catched holds 5 more, which must not
        // count as a caught kind; otherwise the total would already be 24 and the next crash would
        // be refused.
        seedCounts(new JSONObject().put("a", 5).put("b", 5).put("c", 5).put("d", 4).put("e_catched", 5), System.currentTimeMillis());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), newCrash("apm-19th"));
        // This 20th uncaught report passes and brings the day's total to 20.
        assertEquals("19 uncaught so far: reported", 1, crashEvents().size());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), newCrash("apm-21st"));
        // Still one event: with 20 reached, the 21st is refused even though its kind has no count
        // yet.
        assertEquals("20 uncaught: the next is not", 1, crashEvents().size());
    }

    private static Throwable newCrash(String message) {
        return new IllegalStateException(message);
    }

    private static String tagOf(Throwable crash) {
        // Built on the current thread, the same thread the limit tests crash on, so the tag
        // matches the one those crashes produce.
        return CrashTags.crashTag(new JavaCrashInfo(crash, Thread.currentThread(), false));
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jni_crash_sdk", 0);
    }

    /** The day's report counts per kind as earlier crashes of the day left them. */
    private static void seedCounts(JSONObject counts, long lastReportTime) {
        // commit writes synchronously, so the handler reads these values when it runs right after.
        prefs().edit().putString("crash_reported_tags", counts.toString())
                .putLong("last_crash_report_time", lastReportTime).commit();
    }

    private static List<CrashStat> crashEvents() {
        List<CrashStat> crashes = new ArrayList<>();
        for (StartupTask event : ApmFreshProcessApp.events) {
            if (event instanceof CrashStat && "java".equals(((CrashStat) event).params.get("crash_type"))) {
                crashes.add((CrashStat) event);
            }
        }
        return crashes;
    }

    /**
     * Searches every .xlog file in the xlog folder under the app's external files dir, up to 100
     * rounds 100 ms apart. It returns the first line containing text, or null. A missing folder
     * makes listFiles return null, which is treated as no files.
     */
    static String awaitXlogLine(String text) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "xlog");
        for (int i = 0; i < 100; i++) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".xlog"));
            for (File file : files == null ? new File[0] : files) {
                for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
