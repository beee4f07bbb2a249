/*
 * Runs the guide's video download task on the test thread against the media files the test server
 * serves. It checks what ends up in the files dir and which download stat event is reported.
 * download gives a GuideFragment two items and passes a callback for the first one's URL and path.
 * served reads the served bytes so results can be compared byte for byte.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.guide3.GuideFragment;
import app.guide3.VideoDownloadCallback;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.UiCollector;
import video.like.wallpaper.data.GuideItemModel;
import video.like.wallpaper.ApmStandIns;

/** J4 rules of the guide video download: resume, complete temp file, storage check, failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class UiVideoDownloadTaskTest {

    private static final String MEDIA = "https://api.service.example/media/";

    private Application app;
    private UiCollector collector;
    private long receivedBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh collector and receive mark per test keep each test's events and requests apart
        // from earlier ones.
        collector = new UiCollector();
        receivedBefore = ApmStandIns.mark();
    }

    /** Runs the download the guide starts for a page the user is no longer on (so nothing plays). */
    private File download(String name) {
        GuideFragment fragment = new GuideFragment();
        fragment.videoList.add(new GuideItemModel(MEDIA + name, "", "1"));
        fragment.videoList.add(new GuideItemModel(MEDIA + "other.mp4", "", "2"));
        File target = new File(app.getFilesDir(), name);
        String path = target.getAbsolutePath();
        // run() is called on this thread rather than handed to an executor, so the task has done
        // its work before the target is checked.
        new VideoDownloadTask(MEDIA + name, path, new VideoDownloadCallback(fragment, 1, path, MEDIA + name)).run();
        return target;
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("target/stubs/media/" + name).toPath());
    }

    private String receivedSinceStart() throws Exception {
        return ApmStandIns.receivedSince(receivedBefore);
    }

    @Test
    public void partialDownloadResumesFromTheTempFileLength() throws Exception {
        byte[] video = served("guide2.mp4");
        // The temp file holds the first 100 bytes, so the request must ask for the range from byte
        // 100 and append the rest.
        Files.write(new File(app.getFilesDir(), "guide2.mp4_temp").toPath(), Arrays.copyOf(video, 100));

        File target = download("guide2.mp4");
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        assertFalse(new File(app.getFilesDir(), "guide2.mp4_temp").exists());
        assertTrue(receivedSinceStart().contains("media GET guide2.mp4 bytes=100-"));
        // Success tests await action=12 and the failure tests action=13, each keyed by the video
        // URL as post_id.
        collector.await("0115005", "action=12", "post_id=" + MEDIA + "guide2.mp4");
    }

    @Test
    public void completeTempFileIsTakenWhenTheServerHasNoMoreBytes() throws Exception {
        byte[] video = served("guide3.mp4");
        // The whole video is already in the temp file, so the server has nothing past its length,
        // and the temp file becomes the target unchanged.
        Files.write(new File(app.getFilesDir(), "guide3.mp4_temp").toPath(), video);

        File target = download("guide3.mp4");
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        collector.await("0115005", "action=12", "post_id=" + MEDIA + "guide3.mp4");
    }

    @Test
    public void videoLargerThanTheFreeSpaceIsNotWritten() throws Exception {
        // 4 KiB free, in 1 KiB blocks
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1024, 4, 4);
        // The same stats are registered for the data dir and external storage, so the space check
        // fails whichever of these roots the task measures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 4, 4);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 4, 4);

        File target = download("guide4.mp4");
        assertFalse(target.exists());
        // Lack of space reports fail_reason=1, while a video missing on the server reports
        // fail_reason=0 below.
        collector.await("0115005", "action=13", "fail_reason=1", "post_id=" + MEDIA + "guide4.mp4");
    }

    @Test
    public void missingVideoIsReportedAsFailed() throws Exception {
        // No media file exists under this name, so the request fails and no target file is left.
        File target = download("none.mp4");
        assertFalse(target.exists());
        collector.await("0115005", "action=13", "fail_reason=0", "post_id=" + MEDIA + "none.mp4");
    }
}
