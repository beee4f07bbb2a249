package video.like.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.stat2.StatInfoProviderImpl;

/**
 * The stat events that the stand-in collector decoded (target/stubs/received.log) for this run's
 * device (its hdid), written after this object was made; other runs append to the same log.
 */
public final class UiCollector {

    /**
     * Each instance sees only what was logged after it was made, so it must exist before the
     * events are triggered.
     */
    private final long start = ApmStandIns.mark();

    /** The decoded event lines of this device so far ("event <id> time=… info={…}"). */
    public List<String> events() throws Exception {
        // Read on each call; if it is null, no header matches and nothing is collected.
        String hdid = new StatInfoProviderImpl().getHdid();
        String text = ApmStandIns.receivedSince(start);
        List<String> events = new ArrayList<>();
        boolean own = false;
        for (String line : text.split("\n")) {
            if (line.startsWith("[stand-in]")) {
                // The trailing comma stops one hdid from matching a longer one that starts with
                // it.
                own = hdid != null && line.contains("hdid=" + hdid + ",");
            } else if (own && line.trim().startsWith("event ")) {
                events.add(line.trim());
            }
        }
        return events;
    }

    /** Waits (≤ 20 s, idling the main looper) for an event of this device with the id and all the parts. */
    public String await(String eventId, String... parts) throws Exception {
        for (int i = 0; i < 200; i++) {
            String found = find(eventId, parts);
            if (found != null) {
                return found;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached; the message lists all of this
        // device's events.
        fail("no event " + eventId + " with " + String.join(", ", parts) + " among " + events());
        return null;
    }

    /** The event with the id and all the parts ("key=value" entries) that arrived, or null (no waiting). */
    public String find(String eventId, String... parts) throws Exception {
        for (String event : events()) {
            // The space after the id keeps it from matching a longer id that starts with the same
            // digits.
            if (!event.startsWith("event " + eventId + " ")) {
                continue;
            }
            boolean all = true;
            for (String part : parts) {
                // a whole "key=value" entry of the info or extra map
                all &= Pattern.compile("[{ ]" + Pattern.quote(part) + "[,}]").matcher(event).find();
            }
            if (all) {
                return event;
            }
        }
        return null;
    }
}
