/*
 * Drives MainActivity through Robolectric and reads the BootTrace that ApmFreshProcessApp collects
 * in its events list, then checks the trace's status and end parameters. A start that stops before
 * any draw must yield status fail with boot_end_type 8. A full setup must yield suc with endpoint
 * MainFragment and the cold and first flags, and later the matching event line at the collector.
 * awaitTrace polls by idling the main looper, because the trace only shows up after posted work
 * has run.
 */
package app.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;
import video.like.wallpaper.MainActivity;

/**
 * J11: a cold start up to MainFragment's first draw is measured and sent as 0301028; leaving before
 * that draw ends the boot as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmBootTest {

    @Test
    public void leavingBeforeTheFirstDrawReportsAFailedBoot() throws Exception {
        // Create and start without resume, then stop: the activity never reaches a draw, so the
        // boot ends before its endpoint.
        Robolectric.buildActivity(MainActivity.class).create().start().stop();

        BootTrace trace = awaitTrace();
        assertNotNull("boot trace reported", trace);
        Map<String, String> params = trace.getParams();
        assertEquals("fail", params.get("status"));
        assertEquals("8", params.get("boot_end_type"));
    }

    @Test
    public void coldStartToMainFragmentFirstDrawIsReported() throws Exception {
        // Taken before the activity starts, so awaitLine searches only what the collector received
        // after this point.
        long mark = ApmStandIns.mark();

        Robolectric.buildActivity(MainActivity.class).setup();
        BootTrace trace = awaitTrace();

        assertNotNull("boot trace reported", trace);
        Map<String, String> params = trace.getParams();
        assertEquals("suc", params.get("status"));
        assertEquals("MainFragment", params.get("boot_endpoint"));
        assertEquals("true", params.get("boot_cold_boot"));
        assertEquals("true", params.get("boot_is_first"));
        // the event leaves with the stat client's deferred reports, on a 30 s timer of the main looper
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertNotNull("0301028 reaches the collector",
                ApmStandIns.awaitLine(mark, "event 0301028", "boot_endpoint=MainFragment", "status=suc"));
    }

    /**
     * Polls up to 100 rounds 100 ms apart, about 10 s, idling the main looper each round. The last
     * BootTrace in events wins, and it returns null if none appears.
     */
    private static BootTrace awaitTrace() throws InterruptedException {
        BootTrace trace = null;
        for (int i = 0; i < 100 && trace == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (StartupTask event : ApmFreshProcessApp.events) {
                trace = event instanceof BootTrace ? (BootTrace) event : trace;
            }
        }
        return trace;
    }
}
