package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crash2.CrashStat;
import app.lorridex.CrashLogSender;
import app.lorridex.LogUploader;
import app.util.LogFileUtils;
import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J30: the crash report the last run saved is sent again 10 s after the next start; then the recent
 * xlog files are zipped and uploaded to the crash-log server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmResendTest {

    @Test
    public void savedCrashIsResentThenTheLogsAreUploaded() throws Exception {
        long mark = ApmStandIns.mark();
        String token = "apm-resent-" + UUID.randomUUID();
        saveReport(token, today(), LogFileUtils.getVersionName(), false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        String event = ApmStandIns.awaitLine(mark, "event 050101999", token);
        assertNotNull("the saved report reaches the collector again", event);
        assertTrue(event, event.contains("crash_report_first=false") && event.contains("from_apm=true"));
        assertEquals("", prefs().getString("crash_statis_report_msg", null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String upload = ApmStandIns.awaitLine(mark, "crash-log upload /logs/upload_log.php?cookie=&appId=105");
        assertNotNull("the xlog zip reaches the crash-log server", upload);
        Matcher size = Pattern.compile("parts=\\{file: (\\d+) bytes}").matcher(upload);
        assertTrue("a zip with entries (an empty one has 22 bytes): " + upload,
                size.find() && Integer.parseInt(size.group(1)) > 22);
    }

    @Test
    public void failedLogUploadIsRetriedThenTriedWithTodaysLogsOnly() throws Exception {
        long mark = ApmStandIns.mark();
        AtomicInteger attempts = new AtomicInteger();
        // the device's network fails the first three uploads
        LogUploader.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (attempts.incrementAndGet() <= 3) {
                throw new IOException("network down");
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            saveReport("apm-resent-retry", today(), LogFileUtils.getVersionName(), false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

            String upload = ApmStandIns.awaitLine(mark, "crash-log upload /logs/upload_log.php?cookie=&appId=105");
            assertNotNull("the fourth try reaches the crash-log server", upload);
            assertEquals("two tries with the last two days' logs, two with today's", 4, attempts.get());
        } finally {
            LogUploader.httpClient = null;
        }
    }

    @Test
    public void reportOfAnotherDayOrVersionIsDroppedAndCaughtOneUploadsNoLogs() throws Exception {
        CrashLogSender sender = CrashLogSender.InstanceHolder.INSTANCE;
        String yesterday = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        saveReport("apm-old-day", yesterday, LogFileUtils.getVersionName(), false);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        saveReport("apm-old-version", today(), "0.9-old", false);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        assertEquals("nothing re-sent", 0, resent().size());
        assertEquals("", prefs().getString("crash_statis_report_msg", null));

        sender.lastSendTime = 0L;
        saveReport("apm-caught", today(), LogFileUtils.getVersionName(), true);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        assertEquals(1, resent().size());
        assertEquals("no log upload after a caught exception", 0L, sender.lastSendTime);
    }

    private static List<CrashStat> resent() {
        List<CrashStat> resent = new ArrayList<>();
        for (StartupTask event : ApmFreshProcessApp.events) {
            if (event instanceof CrashStat && "false".equals(((CrashStat) event).params.get("crash_report_first"))) {
                resent.add((CrashStat) event);
            }
        }
        return resent;
    }

    private static String today() {
        return new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jni_crash_sdk", 0);
    }

    /** The report as the last run's crash handler saved it (its map without crash_report_first). */
    private static void saveReport(String message, String crashTime, String version, boolean caught) throws Exception {
        JSONObject saved = new JSONObject();
        saved.put("crash_type", "java");
        saved.put("is_catched_exception", String.valueOf(caught));
        saved.put("crash_exception_name", "java.lang.IllegalStateException");
        saved.put("crash_message", message);
        saved.put("package_name", "video.like.wallpaper");
        saved.put("version_name", version);
        saved.put("crash_time", crashTime);
        saved.put("from_apm", "true");
        prefs().edit().putString("crash_statis_report_msg", saved.toString()).commit();
    }
}
