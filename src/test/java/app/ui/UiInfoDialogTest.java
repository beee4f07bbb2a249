/*
 * Opens the info dialog once the main screen's guide video plays and checks the player around it.
 * openInfo clicks btn_info and expects a showing LoadingDialog that is also the main fragment's
 * dialog field, with the player PAUSED. The two tests then close the dialog, by its close view or
 * by back press, and expect the player STARTED again.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import app.dialog.LoadingDialog;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.R;
import video.like.wallpaper.UiCollector;
import video.like.wallpaper.UiMainScreen;

/** J6: the info button (ClickHandler type 1) and closing its dialog (type 2, DialogCancelListener). */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiInfoDialogTest {

    private UiMainScreen screen;
    private MediaPlayer player;

    private Dialog openInfo() throws Exception {
        screen = new UiMainScreen();
        // The player must be playing first, so the PAUSED check below shows that opening the
        // dialog paused it.
        player = screen.awaitPlaying();
        screen.activity.findViewById(R.id.btn_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        assertSame(dialog, screen.main().dialog);
        assertEquals(State.PAUSED, shadowOf(player).getState());
        return dialog;
    }

    @Test
    public void infoDialogPausesTheGuideVideoAndItsCloseControlResumesIt() throws Exception {
        UiCollector collector = new UiCollector();
        Dialog dialog = openInfo();
        collector.await("0115005", "action=4");

        // The close view is looked up inside the dialog rather than the activity.
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void cancellingTheInfoDialogResumesTheGuideVideo() throws Exception {
        Dialog dialog = openInfo();
        dialog.onBackPressed();
        // The main looper is idled so that work queued by the cancel runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(State.STARTED, shadowOf(player).getState());
    }
}
