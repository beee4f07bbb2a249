package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device2.AppHelper;
import app.log.LogFacade;
import app.log.LogPrinter;
import app.log.LogXlogTest;
import app.lorridex.CrashLogSender;
import dfs.TokenManager;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J33's rules (the whole upload after a crash is ApmResendTest's): the crash SDK's log task, whose extras are the
 * app's AppHelper, against the stand-in DFS on files-hk.upload.example: 401 refresh, 2 MB batches, the 3.5 s
 * throttle, and no token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests: the native stand-ins load in one class loader only
public class LogDfsUploadTest {

    private long receivedBefore;
    private File xlogFile;

    @Before
    public void setUp() throws Exception {
        xlogFile = freshStart();
        // Taken after freshStart, so requests from earlier tests or from the reset are not
        // counted.
        receivedBefore = ApmStandIns.mark();
    }

    /**
     * Waits for the upload SDK start; then what an earlier test's app left in this JVM's process-wide state
     * (throttle, retry queue and token) starts fresh. Today's xlog file.
     */
    static File freshStart() throws Exception {
        waitForUploadSdkStart();
        ApmFreshProcessApp.resetUploadState();
        return LogXlogTest.todaysXlogFile();
    }

    @After
    public void tearDown() {
        AppHelper.uploadUrl = "";
    }

    /** Waits until App start's upload SDK task (BackgroundTask(1)) has registered its receiver and loaded the DB. */
    static void waitForUploadSdkStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The NetworkChangeReceiver shows that the task ran; the extra 500 ms gives its
            // database load time to finish, which the receiver check alone does not prove.
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getBroadcastReceiver() instanceof NetworkChangeReceiver) {
                    Thread.sleep(500);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("upload SDK not started");
    }

    @Test
    public void rejectedTokenIsRefreshedAndTheZipPostedOnceMore() throws Exception {
        log(xlogFile, "stale token");
        // Stamped with the current time, so the unknown token is used as it is and the first post
        // gets a 401.
        TokenManager.token = "expired-" + UUID.randomUUID();
        TokenManager.tokenTimeMillis = System.currentTimeMillis();

        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();

        waitFor(xlogFile, "I/CrashLogSender: xlog upload success");
        String received = receivedSince();
        int rejected = received.indexOf("(unknown token: 401)");
        // Each search starts after the previous mark, which enforces the order rejection, token
        // request, accepted upload; a -1 from a missing mark becomes 0, and the assert then fails
        // on rejected >= 0.
        int token = received.indexOf("dfs token request", Math.max(rejected, 0));
        int accepted = received.indexOf("dfs upload /file/new", Math.max(token, 0));
        assertTrue(received, rejected >= 0 && token > rejected && accepted > token);
        // Only the accepted upload's own line is checked, so the earlier rejection line does not
        // count against it.
        assertFalse(received, received.substring(accepted).split("\n")[0].contains("unknown token"));
    }

    @Test
    public void logsOfTwoMegabytesOrMoreGoInSeparateZips() throws Exception {
        log(xlogFile, "batches");
        // two more of today's xlog files (another process's), 2.5 MB each (xlog compresses: they do not shrink)
        String today = xlogFile.getName().substring(xlogFile.getName().length() - 14);
        // Random bytes from a fixed seed do not compress, so a zip holding one of these files
        // stays above 2.4 MB.
        Random random = new Random(7);
        for (String name : new String[] {"video.like.wallpaper_a_" + today, "video.like.wallpaper_b_" + today}) {
            byte[] data = new byte[2_500_000];
            random.nextBytes(data);
            Files.write(new File(xlogFile.getParentFile(), name).toPath(), data);
        }

        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();

        waitFor(xlogFile, "I/CrashLogSender: xlog upload success");
        // done when the staging folder has held no batch and no zip for a while
        File staging = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fastDfs_tmp");
        // Polls every 200 ms for up to 40 seconds and stops after three empty listings in a row; a
        // null listing, when the folder is gone, counts as empty.
        for (int i = 0, idle = 0; i < 200 && idle < 3; i++) {
            String[] left = staging.list();
            idle = left == null || left.length == 0 ? idle + 1 : 0;
            Thread.sleep(200);
        }
        // each big file closes a batch: two or three zips (by listing order), never both big files in one
        int zips = count(xlogFile, "I/CrashLogSender: xlog upload success");
        assertTrue("zips sent: " + zips, zips == 2 || zips == 3);
        Matcher upload = Pattern.compile("dfs upload /file/new\\?bucket=applog parts=\\{Authorization: 36 bytes, file: (\\d+) bytes")
                .matcher(receivedSince());
        List<Long> bigOnes = new ArrayList<>();
        while (upload.find()) {
            long size = Long.parseLong(upload.group(1));
            // A size under 4 MB shows the two 2.5 MB files never shared a zip, and a size above
            // 2.4 MB marks a zip that holds one of them.
            assertTrue("one zip of " + size + " bytes", size < 4_000_000);
            if (size > 2_400_000) {
                bigOnes.add(size);
            }
        }
        assertEquals(bigOnes.toString(), 2, bigOnes.size());
    }

    static int count(File xlogFile, String text) throws Exception {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences, including one at the very end.
        return new String(Files.readAllBytes(xlogFile.toPath()), StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void aSecondUploadWithin3500msIsDropped() throws Exception {
        log(xlogFile, "twice");

        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();
        // The second run falls within the throttle window, so both runs fetch a token but only one
        // upload line is written.
        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();

        waitFor(xlogFile, "I/CrashLogSender: xlog upload success");
        // Gives a late second upload time to show up before the lines are counted.
        Thread.sleep(1500);
        assertEquals("token answers", 2, count(xlogFile, "I/DfsTool: request success"));
        assertEquals("uploads", 1, count(xlogFile, "I/CrashLogSender: xlog upload"));
    }

    @Test
    public void withoutAToken_theZipIsKeptInTheRetryDatabase() throws Exception {
        log(xlogFile, "token server down");
        // the token server cannot be reached
        AppHelper.tokenUrl = "https://files-hk.upload.example:9/file/token";

        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();

        List<PendingItem> rows = waitForRows(1);
        assertEquals(1, rows.size());
        assertEquals(8, rows.get(0).uploadItem.getChannel());
        assertEquals(3, rows.get(0).uploadItem.getRestRetryTime());
        assertTrue(new File(rows.get(0).uploadItem.getSourceFilePath()).isFile());
        Thread.sleep(500);
        // A single zip still staged shows that it was kept rather than posted.
        assertEquals("not posted: " + zips(), 1, zips().size());
    }

    /** The rows of the retry database once there are the given number (bounded wait). */
    public static List<PendingItem> waitForRows(int count) throws Exception {
        List<PendingItem> rows = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            UploadRecordManager manager = UploadRecordManager.getInstance();
            // Querying while holding the manager's lock keeps the read from interleaving with code
            // synchronized on it.
            synchronized (manager) {
                rows = manager.getDbManager().queryUploadTasks();
            }
            // Returns as soon as the count matches; otherwise it returns the last read after about
            // 20 seconds, so the caller's size assert reports the mismatch.
            if (rows.size() == count) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return rows;
    }

    static List<File> zips() {
        List<File> zips = new ArrayList<>();
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fastDfs_tmp").listFiles();
        // listFiles returns null when the folder does not exist, which is treated as no zips.
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".zip")) {
                zips.add(file);
            }
        }
        return zips;
    }

    String receivedSince() throws Exception {
        return ApmStandIns.receivedSince(receivedBefore);
    }

    /** A log line that is in today's xlog file before the upload starts (the upload's flush does not wait for it). */
    static void log(File xlogFile, String text) throws Exception {
        // The UUID makes the line unique in the shared file.
        String line = text + " " + UUID.randomUUID();
        LogFacade.info("LogUpload", line);
        waitFor(xlogFile, line);
    }

    static void waitFor(File xlogFile, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Each round flushes all printers before reading, then idles the main looper; 200
            // rounds of 100 ms bound the wait at about 20 seconds.
            for (Object printer : (ArrayList<?>) LogFacade.printers.value) {
                ((LogPrinter) printer).flush();
            }
            if (xlogFile.exists() && new String(Files.readAllBytes(xlogFile.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("not in " + xlogFile + ": " + text);
    }
}
