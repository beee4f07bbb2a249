/*
 * Follows map events from the client's report calls to an HTTP collector. The first test uses the
 * shared log through StatCollector. The others build their own client per appKey against a
 * StatLocalCollector, which lets them choose each answer's status and read the client's
 * event_cache and data_cache tables between steps. The last test encodes and decodes a frame
 * without any client.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parcel.EventEncoder;
import app.parcel.MarshallException;
import app.stat.custom.CustomEvent;
import app.stat.custom.DefaultCommonEvent;

/**
 * J14: map events from reportImmediately/reportDefer through event_cache, packing and data_cache to
 * the collector; the send queue's answer rules; the frame and the AES/gzip framing.
 */
@RunWith(RobolectricTestRunner.class)
public class StatPipelineTest {

    @Test
    public void immediateAndDeferredEventsReachTheCollector() throws Exception {
        StatCollector collector = new StatCollector();
        StatClient client = StatCollector.freshClient();
        // reportImmediately uploads without waiting for the timer. reportDefer's event goes out
        // only after the looper is idled past 31 s below.
        client.reportImmediately("0999101", Map.of("k", "now"), false, null);
        client.reportDefer("0999102", Map.of("k", "later"));
        List<String> now = collector.awaitEvents("0999101", 1);
        // Idling 31 s of looper time runs the deferred report's timer without waiting that long in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        List<String> later = collector.awaitEvents("0999102", 1);

        assertEquals(1, now.size());
        assertTrue(now.get(0), now.get(0).contains("k=now"));
        assertEquals(1, later.size());
        assertTrue(later.get(0), later.get(0).contains("k=later"));
    }

    @Test
    public void aDeferredEventWaitsInTheEventCacheForItsTimerThenLeavesBothCaches() throws Exception {
        try (StatLocalCollector local = new StatLocalCollector()) {
            StatClient client = StatCollector.localClient(106, local.url());
            client.reportDefer("0999111", Map.of("k", "v"));
            // The deferred event is saved as its id and the JSON of its map before any upload.
            List<String> cached = StatCollector.awaitRows("stat_db_106_ui", "SELECT eventId, event FROM event_cache", 1);
            assertEquals(List.of("0999111|{\"k\":\"v\"}"), cached);
            // A second of real time without idling the looper must not upload it, because the
            // timer has not fired.
            Thread.sleep(1000);
            assertTrue(local.frames.isEmpty());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // The upload happens on other threads after the timer, so this polls real time, up to
            // ~20 s.
            for (int i = 0; i < 200 && local.frames.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of("0999111"), local.eventIds());
            // After an answer of 200 neither table keeps a row.
            assertEquals(List.of(), awaitEmpty("SELECT id FROM event_cache"));
            assertEquals(List.of(), awaitEmpty("SELECT id FROM data_cache"));

            // A batch none of whose entries parse is dropped all the same.
            client.reportDefer("0999112", Map.of("k", "v"));
            StatCollector.awaitRows("stat_db_106_ui", "SELECT id FROM event_cache", 1);
            // Replacing the event with text that is no JSON map makes the whole batch unparseable.
            // The row must still be gone once the timer fires.
            StatCollector.exec("stat_db_106_ui", "UPDATE event_cache SET event = ?", "not a map");
            Thread.sleep(1000); // the report task posts its timer after saving the row
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(List.of(), awaitEmpty("SELECT id FROM event_cache"));
        }
    }

    @Test
    public void anAnswerOtherThan200Or400KeepsTheRowForARetryAnd400Ends() throws Exception {
        try (StatLocalCollector local = new StatLocalCollector()) {
            // With 500 the packed row stays in data_cache and reads state 2.
            local.status.set(500);
            StatClient client = StatCollector.localClient(109, local.url());
            client.reportImmediately("0999121", Map.of("k", "v"), false, null);
            List<String> failed = StatCollector.awaitRows("stat_db_109_ui", "SELECT eventIds FROM data_cache WHERE state = 2", 1);
            assertEquals(List.of("0999121"), failed);
            // The upload was made and decoded, so only the answer failed.
            assertTrue(local.eventIds().contains("0999121"));

            local.status.set(400);
            int before = local.frames.size();
            // refreshCache sends the kept row again. Under 400 the row is deleted rather than
            // kept, and the larger frame count shows the resend happened.
            client.refreshCache();
            for (int i = 0; i < 200 && !StatCollector.rows("stat_db_109_ui", "SELECT id FROM data_cache").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of(), StatCollector.rows("stat_db_109_ui", "SELECT id FROM data_cache"));
            assertTrue(local.frames.size() > before);
        }
    }

    @Test
    public void theUploadIsTheFrameGzippedAndAesPaddedWithItsGzipLengthInDataLen() throws Exception {
        try (StatLocalCollector local = new StatLocalCollector()) {
            StatClient client = StatCollector.localClient(110, local.url());
            client.reportImmediately("0999141", Map.of("k", "v"), false, null);
            for (int i = 0; i < 200 && local.requests.isEmpty(); i++) {
                Thread.sleep(100);
            }
            String[] request = local.requests.get(0).split("\\|");
            // The query and the header show that the body is encrypted and gzipped.
            assertEquals("encrypt=1", request[0]);
            assertEquals("gzip", request[1]);
            int gzipLength = Integer.parseInt(request[2]);
            int bodyLength = Integer.parseInt(request[3]);
            // AES blocks are 16 bytes, so the body is the gzip length rounded up: data-len 53
            // gives a 64-byte body with 11 padding bytes.
            assertEquals(0, bodyLength % 16);
            assertTrue(bodyLength - gzipLength >= 0 && bodyLength - gzipLength < 16);
            ByteBuffer frame = ByteBuffer.wrap(local.frames.get(0));
            // The frame's first int is its total length and the second its uri.
            assertEquals(local.frames.get(0).length, frame.getInt());
            assertEquals(890001, frame.getInt());
            assertEquals(List.of("0999141"), local.eventIds());
        }
    }

    @Test
    public void aFrameDecodesToTheEventItEncodesAndACutFrameFails() {
        DefaultCommonEvent event = new DefaultCommonEvent();
        event.deviceId = "d";
        event.sessionId = "s";
        event.dpi = 160;
        event.gaid = "g";
        CustomEvent custom = new CustomEvent();
        custom.eventId = "0999151";
        custom.time = 42L;
        // A non-ASCII value checks that strings survive encoding and decoding unchanged.
        custom.eventInfo.put("k", "\u00e9v");
        List<CustomEvent> events = new ArrayList<>();
        events.add(custom);
        event.events = events;
        event.reserveMap.put("r", "1");

        byte[] bytes = EventEncoder.encode(890001, event).array();
        ByteBuffer in = ByteBuffer.wrap(bytes);
        assertEquals(bytes.length, in.getInt());
        assertEquals(890001, in.getInt());
        DefaultCommonEvent decoded = new DefaultCommonEvent();
        decoded.unmarshall(in);
        assertFalse(in.hasRemaining());
        // Re-encoding the decoded event gives the same bytes, so every field took part in the
        // round trip.
        assertArrayEquals(bytes, EventEncoder.encode(890001, decoded).array());
        assertEquals("d|s|160|g|{r=1}", decoded.deviceId + "|" + decoded.sessionId + "|" + decoded.dpi + "|"
                + decoded.gaid + "|" + decoded.reserveMap);
        CustomEvent decodedCustom = decoded.events.get(0);
        assertEquals("0999151|42|{k=\u00e9v}", decodedCustom.eventId + "|" + decodedCustom.time + "|" + decodedCustom.eventInfo);

        // 40 bytes taken after the 8-byte header cut the event short. unmarshall must throw
        // MarshallException for it.
        ByteBuffer cut = ByteBuffer.wrap(bytes, 8, 40).slice();
        try {
            new DefaultCommonEvent().unmarshall(cut);
            fail("a cut frame decoded");
        } catch (MarshallException expected) {
        }
    }

    /**
     * Always reads appKey 106's database, the one the deferred-event test uses. Rows are read
     * again every 100 ms, up to ~20 s, until none are left.
     */
    private static List<String> awaitEmpty(String sql) throws InterruptedException {
        List<String> rows = StatCollector.rows("stat_db_106_ui", sql);
        for (int i = 0; i < 200 && !rows.isEmpty(); i++) {
            Thread.sleep(100);
            rows = StatCollector.rows("stat_db_106_ui", sql);
        }
        return rows;
    }
}
