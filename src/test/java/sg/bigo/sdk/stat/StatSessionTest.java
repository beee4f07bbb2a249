/*
 * Drives MainActivity through Robolectric's lifecycle controller and checks the stat client's
 * session against what the collector receives. Each test makes a new collector and client before
 * the activity is set up. It then advances the main looper's clock with idleFor, so the client's
 * timers see the time pass without real waiting.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import video.like.wallpaper.MainActivity;

/** J12: BaseActivity's start/resume/pause/stop drive the stat client's session and its life-time events. */
@RunWith(RobolectricTestRunner.class)
public class StatSessionTest {

    @Test
    public void leavingTheScreenForThirtySecondsEndsTheSessionWithItsEvents() throws Exception {
        StatCollector collector = new StatCollector();
        // Made before setup(), so the activity's start and resume happen against this client.
        StatClient client = StatCollector.freshClient();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The DAU check reports the stay place (the checks queued by the resume itself race with its
        // recording of the page).
        client.reportDau();
        List<String> stay = collector.awaitEvents("010106001", 1);
        // Moves the looper clock 5 s while in the foreground, then, after pause and stop, 31 s,
        // one second past the 30 s that ends the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        List<String> lifeTime = collector.awaitEvents("010103099", 1);
        List<String> quit = collector.awaitEvents("010103001", 1);
        List<String> pages = collector.awaitEvents("010107001", 1);
        assertEquals(1, lifeTime.size());
        // The regex keeps only the digits after app_life_time=. With 5 s idled before the pause
        // and 31 s after it, the bound below of 5000 to 6000 ms expects only the foreground time
        // to count.
        long life = Long.parseLong(lifeTime.get(0).replaceAll(".*app_life_time=(\\d+).*", "$1"));
        assertTrue(lifeTime.get(0), life >= 5000 && life < 6000);
        assertEquals(1, quit.size());
        assertEquals(1, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("\"class_name\":\"MainActivity\""));
        assertTrue(stay.get(0), stay.get(0).contains("stay_place=MainActivity"));
        assertTrue(quit.get(0), quit.get(0).contains("app_staytime1="));
    }

    @Test
    public void comingBackWithinThirtySecondsKeepsTheSession() throws Exception {
        StatCollector collector = new StatCollector();
        StatClient client = StatCollector.freshClient();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String session = client.getSessionId();
        screen.pause();
        // 20 s away is under the 30 s limit, so resume should find the same session. Idling
        // another 20 s after resume checks that nothing pending from the pause ends it later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(session, client.getSessionId());
        assertEquals(StatClient.STATE_STARTED, client.getState());

        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(StatClient.STATE_QUITED, client.getState());
        // Once the session has ended, the client reports an empty id.
        assertEquals("", client.getSessionId());
        List<String> pages = collector.awaitEvents("010107001", 1);
        // Leaves half a second for a second quit event to arrive, if one were sent, before
        // counting.
        Thread.sleep(500);
        assertEquals(1, collector.events("010103001").size());
        assertEquals(1, pages.size());
        // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // MainActivity records in the single page event: one per visit, two in all.
        assertEquals(pages.get(0), 2, pages.get(0).split("\"class_name\":\"MainActivity\"", -1).length - 1);
    }
}
