/*
 * Long-presses the main title twice and reads PageController's index through ServiceLocator. The
 * first press flips the index between 0 and 1, and the second restores the starting value, so the
 * test holds whatever index earlier tests left.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.lifecycle.PageController;
import app.service.ServiceLocator;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.R;
import video.like.wallpaper.UiMainScreen;

/** J7: a long press on the title stops the PageController (switches the guide API host of test builds). */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiLongPressTest {

    @Test
    public void longPressOnTheTitleStopsThePageController() throws Exception {
        UiMainScreen screen = new UiMainScreen();
        PageController controller = ServiceLocator.load(PageController.class);
        int before = controller.getIndex();
        View title = screen.activity.findViewById(R.id.main_title);

        assertTrue(title.performLongClick());
        // Any starting index other than 0 is expected to become 0; for example, a start of 1 goes
        // to 0 and then back to 1.
        assertEquals(before == 0 ? 1 : 0, controller.getIndex());
        assertTrue(title.performLongClick());
        assertEquals(before, controller.getIndex());
    }
}
