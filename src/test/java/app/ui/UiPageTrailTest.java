/*
 * Shows and stops the main screen twice and awaits two page-trail reports from UiCollector. The
 * first report has launch_type=0, and the second, after a restart, has launch_type=1. In both, the
 * actions field must be a number joined to _main.
 */
package app.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.report.ViewPageTrackStatHelper;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.UiCollector;
import video.like.wallpaper.UiMainScreen;

/** J8: the pages marked while the screen is shown are reported as 0101004 when it stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiPageTrailTest {

    @Before
    public void setUp() {
        // a new process: the trail lives in statics that earlier tests in this class loader touched
        ViewPageTrackStatHelper.pageTrail.setLength(0);
        ViewPageTrackStatHelper.currentPage = "";
        ViewPageTrackStatHelper.flags = 0;
    }

    @Test
    public void stoppingTheMainScreenReportsItsPageTrailAndLaterVisitsReportAFreshOne() throws Exception {
        UiCollector collector = new UiCollector();
        UiMainScreen screen = new UiMainScreen();
        screen.controller.pause().stop();
        String first = collector.await("0101004", "from=0", "launch_type=0");
        // The regex needs actions= to follow a brace or a space and to end at a comma or brace, as
        // in {actions=3_main}, so a longer key ending in actions or an extended value does not
        // match.
        assertTrue(first, first.matches(".*[{ ]actions=\\d+_main[,}].*"));

        screen.controller.restart().start().resume().pause().stop();
        String second = collector.await("0101004", "from=0", "launch_type=1");
        assertTrue(second, second.matches(".*[{ ]actions=\\d+_main[,}].*"));
    }
}
