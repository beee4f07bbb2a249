/*
 * Runs MainActivity through three starts: setup, a same-day return to the foreground, and a return
 * after moving SessionState.sessionStartTime back a day. It counts CrashStat events that have
 * boot_flag true and no crash_type. Only the first start and the next-day start may add one, the
 * first with first_report true and the later with false.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.crash2.CrashStat;
import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;
import video.like.wallpaper.MainActivity;

/** J29: the first activity start of a day-session sends one CrashStat with boot_flag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmSessionTest {

    @Test
    public void firstStartOfTheDaySendsOneBootFlag() throws Exception {
        long mark = ApmStandIns.mark();

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();

        List<Map<String, String>> flags = bootFlags();
        assertEquals(1, flags.size());
        assertEquals("true", flags.get(0).get("first_report"));
        assertEquals("video.like.wallpaper", flags.get(0).get("package_name"));
        assertNotNull("050101999 with boot_flag reaches the collector",
                ApmStandIns.awaitLine(mark, "event 050101999", "boot_flag=true", "first_report=true"));

        screen.pause().stop();
        screen.restart().resume();
        assertEquals("back in the foreground the same day: no new flag", 1, bootFlags().size());

        screen.pause().stop();
        // Moving the session start back 24 h makes the next resume fall on a new day without
        // touching the clock.
        SessionState.sessionStartTime -= 24L * 60 * 60 * 1000;
        screen.restart().resume();
        flags = bootFlags();
        assertEquals("a new day starts a new session", 2, flags.size());
        assertEquals("false", flags.get(1).get("first_report"));
    }

    private static List<Map<String, String>> bootFlags() {
        List<Map<String, String>> flags = new ArrayList<>();
        for (StartupTask event : ApmFreshProcessApp.events) {
            if (event instanceof CrashStat && "true".equals(((CrashStat) event).params.get("boot_flag"))
                    && !((CrashStat) event).params.containsKey("crash_type")) {
                flags.add(((CrashStat) event).params);
            }
        }
        return flags;
    }
}
