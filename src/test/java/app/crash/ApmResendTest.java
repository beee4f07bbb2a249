/*
 * Plants a report in the jni_crash_sdk prefs as the previous run would have left it. It then
 * advances the main looper's clock to drive the delayed resend, the log zip upload and the
 * deferred upload stat, checking each at the collector. The retry case points AppHelper.uploadUrl
 * at a path the DFS refuses, reads the kept row through LogDfsUploadTest.waitForRows, and restores
 * the URL. It then broadcasts a connectivity change and expects the same zip, identified by byte
 * size, to be uploaded and deleted. The last case calls resendStatisReports directly, showing that
 * reports from another day or version are discarded and that a caught report is resent without a
 * log upload.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crash2.CrashStat;
import app.device2.AppHelper;
import app.lorridex.CrashLogSender;
import app.upload.LogDfsUploadTest;
import app.upload.PendingItem;
import app.util.LogFileUtils;
import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J30, J33, J34: the crash report the last run saved is sent again 10 s after the next start; 3 s later the
 * recent xlog files are zipped and uploaded to the DFS (the crash SDK's extras are the app's AppHelper), and the
 * upload stat 05842090 follows; an upload that fails stays in the upload database until a network change sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmResendTest {

    @Test
    public void savedCrashIsResentThenTheLogsAreUploadedToTheDfs() throws Exception {
        long mark = ApmStandIns.mark();
        String token = "apm-resent-" + UUID.randomUUID();
        // Today's time and the running version name make the report eligible for resend.
        saveReport(token, today(), LogFileUtils.getVersionName(), false);

        // Advances the looper clock 10 s so the delayed resend runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        String event = ApmStandIns.awaitLine(mark, "event 050101999", token);
        assertNotNull("the saved report reaches the collector again", event);
        assertTrue(event, event.contains("crash_report_first=false") && event.contains("from_apm=true"));
        // With a null default, an empty string means the key still exists but was cleared.
        assertEquals("", prefs().getString("crash_statis_report_msg", null));

        // Three more seconds bring the clock to the log upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String upload = ApmStandIns.awaitLine(mark, "dfs upload /file/new?bucket=applog");
        assertNotNull("the xlog zip reaches the DFS", upload);
        assertNotNull(ApmStandIns.findLine(mark, "dfs token request {\"bucket\":\"applog\"}"));
        assertFalse("with a token the DFS issued: " + upload, upload.contains("unknown token"));
        // The zip's byte count is read from the upload line and reused below to tie the stat to
        // this upload.
        Matcher size = Pattern.compile("file: (\\d+) bytes").matcher(upload);
        // An empty zip is 22 bytes, so any larger size means the zip has entries.
        assertTrue("a zip with entries (an empty one has 22 bytes): " + upload,
                size.find() && Integer.parseInt(size.group(1)) > 22);
        // the upload stat is reported "defer": it leaves on a 10-30 s timer of the main looper
        String stat = null;
        // Each of up to 60 rounds jumps the looper 10 s and waits 200 ms, which covers a 10-30 s
        // deferral many times over.
        for (int i = 0; i < 60 && stat == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(200);
            stat = ApmStandIns.findLine(mark, "event 05842090 ", " response_code=0,", " channel=8,");
        }
        assertNotNull("the upload stat reaches the collector", stat);
        // The size must be followed by a comma or brace, so that for example 1234 does not also
        // match 12345.
        assertTrue(stat, stat.matches("(?s).* upload_file_size=" + size.group(1) + "[,}].*"));
    }

    @Test
    public void failedLogUploadIsKeptAndSentOnTheNextNetworkChange() throws Exception {
        // the DFS refuses the upload (no such endpoint: 404)
        AppHelper.uploadUrl = "https://files-hk.upload.example/file/gone?bucket=applog";
        File zip;
        try {
            saveReport("apm-resent-retry", today(), LogFileUtils.getVersionName(), false);
            // 13 s covers the 10 s before the resend plus the 3 s before the upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

            List<PendingItem> rows = LogDfsUploadTest.waitForRows(1);
            assertEquals("kept in the upload database", 1, rows.size());
            assertEquals("with one try less", 2, rows.get(0).uploadItem.getRestRetryTime());
            zip = new File(rows.get(0).uploadItem.getSourceFilePath());
            assertTrue(zip.isFile());
        } finally {
            // Restored in finally, so a failed assert cannot leave the refusing URL in place for
            // the broadcast below or for other tests.
            AppHelper.uploadUrl = "";
        }
        // The size is read before the resend, because the zip is deleted once it has been sent.
        long zipSize = zip.length();
        // Marked after the refused attempt, so the search below ignores that attempt's lines.
        long mark = ApmStandIns.mark();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(0, LogDfsUploadTest.waitForRows(0).size());
        // Matched on the kept zip's exact byte count, which ties the line to that file.
        String upload = ApmStandIns.awaitLine(mark, "dfs upload /file/new?bucket=applog parts={Authorization: 36 bytes, file: "
                + zipSize + " bytes");
        assertNotNull("the kept zip reaches the DFS", upload);
        assertFalse(upload, upload.contains("unknown token"));
        // Deletion may lag behind the upload line, so it is polled for up to about 10 s.
        for (int i = 0; i < 100 && zip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("sent zip deleted", zip.exists());
    }

    @Test
    public void reportOfAnotherDayOrVersionIsDroppedAndCaughtOneUploadsNoLogs() throws Exception {
        // The singleton whose lastSendTime shows whether a log upload started.
        CrashLogSender sender = CrashLogSender.InstanceHolder.INSTANCE;
        // Same yyMMdd_HHmmss form as crash_time, one day back.
        String yesterday = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        saveReport("apm-old-day", yesterday, LogFileUtils.getVersionName(), false);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        saveReport("apm-old-version", today(), "0.9-old", false);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        assertEquals("nothing re-sent", 0, resent().size());
        assertEquals("", prefs().getString("crash_statis_report_msg", null));

        // Reset to 0 so that a log upload after the caught report would show up as a changed
        // value.
        sender.lastSendTime = 0L;
        saveReport("apm-caught", today(), LogFileUtils.getVersionName(), true);
        CrashPlugin.CrashPluginAccess.resendStatisReports();
        assertEquals(1, resent().size());
        assertEquals("no log upload after a caught exception", 0L, sender.lastSendTime);
    }

    private static List<CrashStat> resent() {
        List<CrashStat> resent = new ArrayList<>();
        for (StartupTask event : ApmFreshProcessApp.events) {
            // Resent reports carry crash_report_first set to false, while new ones carry true.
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
        // Stored as the string "true" or "false", like the other flag values here.
        saved.put("is_catched_exception", String.valueOf(caught));
        saved.put("crash_exception_name", "java.lang.IllegalStateException");
        saved.put("crash_message", message);
        saved.put("package_name", "video.like.wallpaper");
        saved.put("version_name", version);
        saved.put("crash_time", crashTime);
        saved.put("from_apm", "true");
        // commit makes the value visible before the looper advance or the direct resend call reads
        // it.
        prefs().edit().putString("crash_statis_report_msg", saved.toString()).commit();
    }
}
