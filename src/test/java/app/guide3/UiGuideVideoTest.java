/*
 * Drives the main screen through one guide card's video. UiMainScreen waits until a MediaPlayer
 * plays, and the test checks that the card's file in filesDir matches the served stub, is the
 * player's data source, and plays at zero volume. It then checks that a fake drag of the pager
 * pauses the player and ending the drag restarts it. Finally it checks that idling the main looper
 * for VIDEO_MS moves the pager one page on and plays the next card's file. UiCollector gathers
 * reported events, each awaited by its id and key=value fields.
 */
package app.guide3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.UiCollector;
import video.like.wallpaper.UiMainScreen;

/** J4: the selected guide card downloads its video into filesDir and plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiGuideVideoTest {

    private static final String URL1 = "https://api.service.example/media/guide1.mp4";

    @Test
    public void selectedCardDownloadsAndPlaysMutedDragPausesIdleResumesCompletionMovesOn() throws Exception {
        UiCollector collector = new UiCollector();
        UiMainScreen screen = new UiMainScreen();
        MediaPlayer player = screen.awaitPlaying();
        GuideFragment guide = screen.guide();

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide1.mp4");
        // A byte-for-byte comparison shows the download wrote the whole stub, not just a file of
        // that name.
        assertArrayEquals(Files.readAllBytes(new File("target/stubs/media/guide1.mp4").toPath()), Files.readAllBytes(file.toPath()));
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadow.getDataSource());
        // Both channels at 0 means the video plays muted.
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(0f, shadow.getRightVolume(), 0f);
        collector.await("0115005", "action=11", "post_id=" + URL1);
        collector.await("0115005", "action=12", "post_id=" + URL1);

        guide.viewPager.beginFakeDrag();
        assertEquals(State.PAUSED, shadow.getState());
        guide.viewPager.endFakeDrag();
        assertEquals(State.STARTED, shadow.getState());
        collector.await("0115005", "action=6");

        int page = guide.viewPager.getCurrentItem();
        // Advancing the main looper's clock by VIDEO_MS lets the screen's timed advance run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UiMainScreen.VIDEO_MS));
        assertEquals(page + 1, guide.viewPager.getCurrentItem());
        collector.await("0115005", "action=7");
        // the next card's video is fetched and played
        File next = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide2.mp4");
        assertEquals(DataSource.toDataSource(next.getAbsolutePath()), shadowOf(screen.awaitPlaying()).getDataSource());
        // The first card's player ends STOPPED, not merely paused, after the pager has moved on.
        assertEquals(State.STOPPED, shadow.getState());
    }
}
