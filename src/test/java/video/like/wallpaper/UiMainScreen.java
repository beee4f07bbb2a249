/*
 * Starts MainActivity for UI tests, after clearing the guide download map and giving the
 * MediaPlayer shadow one-minute videos at guide1.mp4 to guide5.mp4 in filesDir. The accessors walk
 * from the activity to the main fragment, its guide child and the selected card's player; each
 * returns null while its level is not there yet. awaitPlaying polls until that player is started.
 */
package video.like.wallpaper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.guide3.GuideFragment;
import app.ui.MainFragment;
import repository.GuideConstants;

/**
 * The main screen started from the launcher on the guide device, against the stand-in servers; the
 * guide videos it downloads into filesDir are known to the MediaPlayer shadow, each a minute long: the looper's
 * frames advance the clock, and shorter videos would keep the carousel moving on while a test idles.
 */
public final class UiMainScreen {

    /**
     * Length of every registered guide video, in ms, as passed to MediaInfo.
     */
    public static final int VIDEO_MS = 60_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public UiMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: the running-download map is a static that an earlier test in this class
        // loader filled (a finished download stays in it; its file was in that test's filesDir)
        GuideConstants.downloadTasks.clear();
        // Registered before setup, so players the guide creates for these paths find their media
        // info.
        for (int i = 1; i <= 5; i++) {
            String path = new File(app.getFilesDir(), "guide" + i + ".mp4").getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The cast expects the main container to hold a MainFragment; anything else throws
     * ClassCastException.
     */
    public MainFragment main() {
        return (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    public GuideFragment guide() {
        Fragment child = main().getChildFragmentManager().findFragmentById(R.id.guide_container);
        return child instanceof GuideFragment ? (GuideFragment) child : null;
    }

    /** The player of the selected card, once the guide list is shown (else null). */
    public MediaPlayer player() {
        GuideFragment guide = guide();
        // players is indexed by the guide's currentPosition; null while the guide or its adapter
        // is missing.
        return guide == null || guide.adapter == null ? null : guide.adapter.players[guide.currentPosition];
    }

    /** Waits (≤ 20 s) until the selected card's video plays; returns its player. */
    public MediaPlayer awaitPlaying() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = player();
            // Reads the shadow's playback state, so only a player that has reached STARTED
            // returns.
            if (player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
            Thread.sleep(100);
        }
        // Fails with "guide shown" if the guide never appeared, otherwise with the player message,
        // so the two causes can be told apart.
        assertNotNull("guide shown", guide());
        throw new AssertionError("the selected guide video never started");
    }
}
