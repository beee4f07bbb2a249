/*
 * Posts slow work to the main looper of a running MainActivity and waits for the APM code to
 * report it. Device time moves two ways: idleFor on the looper advances it, and a helper thread
 * steps SystemClock while the message holds the main thread. Each test polls
 * ApmFreshProcessApp.events for its report type. The first also waits for the collector output
 * through ApmStandIns. The second swaps in an ActivityManager shadow that returns a prepared
 * not-responding record.
 */
package anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import plugin.StartupTask;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;
import video.like.wallpaper.MainActivity;

/**
 * J28: a main-looper message that runs for seconds is sampled and reported as a UI block (0501071);
 * one of 5 s makes the sampler poll the system for the app's ANR record (AnrInfo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmUiBlockTest {

    @Test
    public void longMainThreadMessageIsReportedAsBlock() throws Exception {
        // Taken before the activity starts, then passed to findLine below.
        long mark = ApmStandIns.mark();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the startup messages run first, so the slow message is the one being timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Posted rather than called, so the work runs as one looper message, which the monitor
        // times.
        new Handler(Looper.getMainLooper()).post(ApmUiBlockTest::apmSlowWallpaperWork);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        BlockInfo block = null;
        // Up to 100 rounds, each of 100 ms device time plus 100 ms real sleep, give the sampler
        // thread, which runs in real time, about 10 s to report.
        for (int i = 0; i < 100 && block == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (StartupTask event : ApmFreshProcessApp.events) {
                // The scan runs to the end of the list, so the last BlockInfo found wins.
                block = event instanceof BlockInfo ? (BlockInfo) event : block;
            }
        }
        assertNotNull("block reported", block);
        Map<String, String> params = block.getParams();
        // The tag must name the slow method, which shows that the sampled stack came from inside
        // the held message.
        assertTrue(params.toString(), params.get("block_tag").contains("apmSlowWallpaperWork"));
        // 40 steps of 100 ms make 4000 ms of device time, so at least 3000 ms must be recorded.
        assertTrue(params.toString(), Long.parseLong(params.get("time_cost")) >= 3000);
        // a deferred event: the stat client sends it 30 s later
        String event = null;
        // 40 rounds of 2 s each cover 80 s of device time, well past the 30 s delay.
        for (int i = 0; i < 40 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(200);
            event = ApmStandIns.findLine(mark, "event 0501071", "apmSlowWallpaperWork");
        }
        assertNotNull("0501071 reaches the collector", event);
    }

    @Test
    @Config(shadows = ApmUiBlockTest.NotRespondingDevice.class)
    public void blockOfFiveSecondsPollsTheSystemsAnrRecord() throws Exception {
        // A not-responding record for the app's own process; the shadow returns it when the
        // sampler polls.
        ActivityManager.ProcessErrorStateInfo anr = new ActivityManager.ProcessErrorStateInfo();
        anr.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        anr.processName = "video.like.wallpaper";
        anr.shortMsg = "Input dispatching timed out";
        anr.longMsg = "ANR in video.like.wallpaper";
        anr.tag = "video.like.wallpaper/.MainActivity";
        // The static list is filled before the activity starts, so the first poll already finds
        // the record.
        NotRespondingDevice.errors = Collections.singletonList(anr);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Six seconds of device time, past the 5 s that triggers the poll for the ANR record.
        new Handler(Looper.getMainLooper()).post(ApmUiBlockTest::apmFrozenWallpaperWork);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        AnrInfo info = null;
        // The same polling as in the first test, waiting for an AnrInfo instead of a BlockInfo.
        for (int i = 0; i < 100 && info == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (StartupTask event : ApmFreshProcessApp.events) {
                info = event instanceof AnrInfo ? (AnrInfo) event : info;
            }
        }
        assertNotNull("ANR reported", info);
        Map<String, String> params = info.getParams();
        // Each field set on the record must come through unchanged in the event's params.
        assertEquals("video.like.wallpaper", params.get("process_name"));
        assertEquals("Input dispatching timed out", params.get("anr_short_msg"));
        assertEquals("video.like.wallpaper/.MainActivity", params.get("anr_tag"));
    }

    /** The device's system has marked the app's process as not responding. */
    @Implements(ActivityManager.class)
    public static class NotRespondingDevice extends ShadowActivityManager {
        /**
         * Static, because Robolectric makes the shadow instance itself; the test sets it before
         * building the activity.
         */
        static List<ActivityManager.ProcessErrorStateInfo> errors;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return errors;
        }
    }

    /** Slow work on the main thread: 4 s of device time. */
    private static void apmSlowWallpaperWork() {
        holdMainThread(40);
    }

    /** Frozen main thread: 6 s of device time. */
    private static void apmFrozenWallpaperWork() {
        holdMainThread(60);
    }

    /**
     * Holds the main thread (in a sleep, as slow work would) while steps of 100 ms of device time
     * pass; another thread moves the device clock on, so the sampler thread samples meanwhile.
     */
    private static void holdMainThread(int steps) {
        // Robolectric's SystemClock.sleep moves the device clock 100 ms without real waiting; the
        // 30 ms real pause between steps lets the sampler thread wake and take a sample.
        Thread clock = new Thread(() -> {
            for (int i = 0; i < steps; i++) {
                SystemClock.sleep(100);
                sleepQuietly(30);
            }
        });
        clock.start();
        // The main thread waits in Thread.sleep, so a sampled stack shows it sleeping inside this
        // method.
        while (clock.isAlive()) {
            sleepQuietly(50);
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption is rethrown unchecked, so callers and the clock lambda need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
