/*
 * Runs a JDK HttpServer on a free loopback port that records every request to /y.gif and answers
 * with the status currently set. Each body is AES-decrypted with KEY as key and IV, cut to the
 * data-len header and gunzipped into a frame. events() then parses the 890001 frames into
 * CustomEvent lists, which eventIds and await read. Handler threads add to the lists while the
 * test thread reads them, hence the copy-on-write lists and the atomic status. close stops the
 * server at once.
 */
package sg.bigo.sdk.stat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test support: a plain-http collector on 127.0.0.1 answering a chosen status, keeping each upload
 * decrypted (AES/CBC/NoPadding under the app's placeholder key, as the stand-in does), cut to data-len
 * and gunzipped; for the error paths that the shared stand-in (always 200) cannot give.
 */
final class StatLocalCollector implements AutoCloseable {
    static final byte[] KEY = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII);

    /**
     * Tests change this between uploads, such as 500 and then 400. Each answer reads it as it is
     * sent.
     */
    final AtomicInteger status = new AtomicInteger(200);
    /** Each upload's frame bytes (EventEncoder header + event), in arrival order. */
    final List<byte[]> frames = new CopyOnWriteArrayList<>();
    /** Each upload's "query|Content-Encoding|data-len|body length". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    StatLocalCollector() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/y.gif", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String dataLength = exchange.getRequestHeaders().getFirst("data-len");
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            // Recorded before decoding, so a body that fails to decode still leaves its query and
            // lengths.
            requests.add(exchange.getRequestURI().getQuery() + "|" + encoding + "|" + dataLength + "|" + body.length);
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
                // NoPadding decryption returns whole 16-byte blocks, and copyOf keeps the first
                // data-len bytes, as with a 53-byte gzip stream in a 64-byte body. A missing
                // data-len makes parseInt throw, and the upload is recorded as unreadable.
                byte[] data = Arrays.copyOf(cipher.doFinal(body), Integer.parseInt(dataLength));
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    frames.add(in.readAllBytes());
                }
            } catch (Exception unreadable) {
                // A failure adds a second entry to requests, so requests can hold more entries
                // than there were uploads.
                requests.add("unreadable: " + unreadable);
            }
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/y.gif";
    }

    /** The map events (of uri 890001 frames) received so far. */
    List<app.stat.custom.CustomEvent> events() {
        List<app.stat.custom.CustomEvent> events = new java.util.ArrayList<>();
        for (byte[] frame : frames) {
            ByteBuffer in = ByteBuffer.wrap(frame);
            // A frame starts with its length and then its uri, both 4-byte ints. Only 890001
            // frames hold map events.
            in.getInt();
            if (in.getInt() == 890001) {
                app.stat.custom.DefaultCommonEvent event = new app.stat.custom.DefaultCommonEvent();
                event.unmarshall(in);
                events.addAll(event.events);
            }
        }
        return events;
    }

    /** The event ids of the map events received so far. */
    List<String> eventIds() {
        List<String> ids = new java.util.ArrayList<>();
        for (app.stat.custom.CustomEvent event : events()) {
            ids.add(event.eventId);
        }
        return ids;
    }

    /** Waits until an event of eventId arrived (at most ~20 s) and returns it, or null. */
    app.stat.custom.CustomEvent await(String eventId) throws InterruptedException {
        // Scans every frame received so far on each of 200 passes of 100 ms. Null after that.
        for (int i = 0; i < 200; i++) {
            for (app.stat.custom.CustomEvent event : events()) {
                if (eventId.equals(event.eventId)) {
                    return event;
                }
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
