/*
 * Writes an ANR tombstone through ApmStandIns and passes its path to the app's ANR callback, then
 * waits for the ANR event in the collector output. The event is checked for its tag, thread state,
 * process name, origin flag and time field, and the file must be gone afterwards.
 */
package app.anr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J27: the ANR tombstone xCrash writes (its native part cannot load here, so the file is written as
 * xCrash writes it) handed to the ANR callback the app gives xCrash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmAnrTest {

    @Test
    public void anrTombstoneIsReportedAsAnrEvent() throws Exception {
        long mark = ApmStandIns.mark();
        // The UUID with its dashes removed keeps the name a valid method name, and unique, so a
        // matching line can only come from this run.
        String method = "apmBlocked" + UUID.randomUUID().toString().replace("-", "");
        File tombstone = writeAnrTombstone(method);

        // Called on the test thread with the tombstone's path, as xCrash would call it after
        // writing the file.
        AnrSpendTimeCalculator.AnrCallback.INSTANCE.onCrash(tombstone.getAbsolutePath(), null);

        String event = ApmStandIns.awaitLine(mark, "event 0501072", method);
        assertNotNull("0501072 reaches the collector", event);
        // The tag is the main thread's frames, lower-cased and joined with $, top frame first: the
        // blocked method, onClick, performClick.
        assertTrue(event, event.contains("java_tag=" + method.toLowerCase() + "$onclick$performclick$")
                && event.contains("thread_state=sleeping") && event.contains("pname=video.like.wallpaper")
                && event.contains("from_apm=true"));
        // real_spend_time must be all digits, followed by a comma or a closing brace.
        assertTrue("seconds since the process started: " + event, event.matches("(?s).*real_spend_time=\\d+[,}].*"));
        assertFalse("release level deletes the ANR file", tombstone.exists());
    }

    static File writeAnrTombstone(String blockedMethod) throws Exception {
        // Timestamps carry milliseconds and a numeric time zone; the Locale.US format keeps the
        // digits ASCII.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        long now = System.currentTimeMillis();
        // The main thread is Sleeping with the blocked method on top, which yields the
        // thread_state and java_tag asserted above. The Signal Catcher thread sits in the same
        // dump, and the tag assertion above requires performClick to come straight after it, with
        // nothing from that thread.
        String body = "pid: 1234  >>> video.like.wallpaper <<<\n"
                + "\n"
                + "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n"
                + "----- pid 1234 at 2026-12-15 02:00:30 -----\n"
                + "Cmd line: video.like.wallpaper\n"
                + "\n"
                + "\"main\" prio=5 tid=1 Sleeping\n"
                + "  | group=\"main\" sCount=1 dsCount=0 flags=1 obj=0x72 self=0x7b\n"
                + "  at video.like.wallpaper.MainActivity." + blockedMethod + "(MainActivity.java:42)\n"
                + "  at video.like.wallpaper.MainActivity.onClick(MainActivity.java:40)\n"
                + "  at android.view.View.performClick(View.java:7448)\n"
                + "\n"
                + "\"Signal Catcher\" daemon prio=5 tid=2 Runnable\n"
                + "  at x.y(Z.java:1)\n"
                + "\n"
                + "----- end 1234 -----\n"
                + "\n"
                + "+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++\n"
                + "logcat:\n"
                + "12-15 02:00:29.000  1234  1234 I wallpaper: clicked\n"
                + "\n";
        // The start time is 30 s before the end time, which is now; both go in as formatted
        // strings.
        return ApmStandIns.writeTombstone("anr", time.format(new Date(now - 30000L)), time.format(new Date(now)), body);
    }
}
