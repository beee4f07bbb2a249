/*
 * Drives the upload retry path end to end. A rejected upload lands as a pending row,
 * network-change broadcasts spend its tries, and after the last one both the row and its zip are
 * gone. The second test starts the app over the records LogLeftoverUploadsApp seeds. It checks
 * that the database ends empty and that the surviving zip was sent at its stored size and then
 * deleted.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import app.device2.AppHelper;
import app.lorridex.CrashLogSender;
import video.like.wallpaper.ApmStandIns;

/**
 * J34's rules (a failed upload kept and sent on a network change is ApmResendTest's): the last try drops a failing
 * upload with its zip; at start the uploads left in SQLite (upload_record_v2) are sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests: the native stand-ins load in one class loader only
public class LogUploadRetryTest {

    @After
    public void tearDown() {
        // AppHelper.uploadUrl is static and outlives the test, so the rejecting endpoint the first
        // test installs is cleared here.
        AppHelper.uploadUrl = "";
    }

    @Test
    public void uploadThatKeepsFailingIsDroppedWithItsZipAfterTheLastTry() throws Exception {
        File xlogFile = LogDfsUploadTest.freshStart();
        LogDfsUploadTest.log(xlogFile, "always rejected");
        // the DFS rejects every upload (no such endpoint: 404)
        AppHelper.uploadUrl = "https://files-hk.upload.example/file/gone?bucket=applog";
        CrashLogSender.InstanceHolder.INSTANCE.sendTask.run();
        LogDfsUploadTest.waitFor(xlogFile, "E/CrashLogSender: xlog upload failed: 404");
        // The one pending row's source path is the zip the failed upload left, read before any
        // retry can delete it.
        File zip = new File(LogDfsUploadTest.waitForRows(1).get(0).uploadItem.getSourceFilePath());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first retry is rejected again and must leave the row with one try left and its zip
        // still on disk.
        List<PendingItem> rows = waitForRetryTime(1);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).uploadItem.getRestRetryTime());
        assertTrue("kept for its last try", zip.isFile());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, LogDfsUploadTest.waitForRows(0).size());
        // Deletion of the zip may trail the row's removal, so this polls for up to ten seconds
        // (100 tries of 100 ms).
        for (int i = 0; i < 100 && zip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("zip deleted after the last try", zip.exists());
    }

    /**
     * Polls for about twenty seconds until the first row's remaining tries equal retryTime or no
     * row is left. Each round idles the main looper so the queued broadcast gets handled. The rows
     * are returned either way for the caller to assert.
     */
    private static List<PendingItem> waitForRetryTime(int retryTime) throws Exception {
        List<PendingItem> rows = LogDfsUploadTest.waitForRows(1);
        for (int i = 0; i < 200 && !rows.isEmpty() && rows.get(0).uploadItem.getRestRetryTime() != retryTime; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            rows = LogDfsUploadTest.waitForRows(1);
        }
        return rows;
    }

    @Test
    @Config(application = LogLeftoverUploadsApp.class)
    public void atStartTheLeftUploadsAreSentAndOneWithoutItsZipDropped() throws Exception {
        // Read first: once the upload deletes the zip its length reads as 0, and the size check
        // below would have nothing to compare.
        long zipSize = LogLeftoverUploadsApp.leftZip.length();

        List<PendingItem> rows = LogDfsUploadTest.waitForRows(0);

        assertEquals(0, rows.size());
        for (int i = 0; i < 100 && LogLeftoverUploadsApp.leftZip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("sent zip deleted", LogLeftoverUploadsApp.leftZip.exists());
        String received = ApmStandIns.receivedSince(LogLeftoverUploadsApp.receivedBefore);
        assertTrue(received, received.contains("dfs upload /file/new?bucket=applog parts={Authorization: 36 bytes, file: "
                + zipSize + " bytes"));
    }
}
