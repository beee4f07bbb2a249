/*
 * Runs the app's HttpSender clients against a local HttpServer and checks the per-URL statistics
 * that reach the log. Each test first starts an activity and sends requests. It then waits until
 * HttpStatCollector's singleton holds a stat for each expected URI, since aggregation runs off the
 * test thread. Finally it pauses and stops the activity and polls the "HttpStatUnit" log, idling
 * the main looper, until that URI's stat block appears. The two latches let one test hold a
 * request open on the server while a connectivity broadcast is sent.
 */
package app.httpstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.core.init.ComponentRegistry;
import http.client.HttpSender;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import video.like.wallpaper.GuideDeviceApp;

/**
 * J20 HTTP statistics: requests of the app's clients made while an activity is started are
 * aggregated per URL and handed, when the app goes to the background, to the HttpStatCallback that
 * the app's ClientProvider installs (it writes each stat to the log under "HttpStatUnit").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class NetHttpStatTest {

    private HttpServer server;
    /**
     * Counted down by the server handler when a /slow request arrives, so the test knows the
     * request is in flight.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Releases the held /slow handler, which waits at most 10 seconds so a failed test cannot
     * block the server thread indefinitely.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                slowArrived.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Paths ending in /missing answer 404 so that a non-200 reply code gets counted; every
            // other path, /slow included, answers 200 with the two-byte body.
            int code = exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200;
            byte[] answer = "ok".getBytes();
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        // A cached pool gives each exchange its own thread, so a handler blocked on slowRelease
        // does not hold up other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statsOfTheForegroundRequestsReachTheCallbackWhenTheAppGoesToTheBackground() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpSender sender = ComponentRegistry.get(HttpSender.class);
        // setup() drives the activity to resumed, so the requests below are made while an activity
        // is started.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        post(sender, base + "/guide/list?page=1");
        post(sender, base + "/guide/list?page=2");
        post(sender, base + "/guide/missing");
        get(sender, base + "/media/a.mp4");
        get(sender, base + "/media/b.mp4?t=1");
        // Waiting for these URIs before stopping the activity keeps the report from being taken
        // before the collector has aggregated them.
        awaitCollected(base + "/guide/missing");
        // Query strings are dropped as well, so /media/b.mp4?t=1 lands in the same stat as
        // /media/a.mp4.
        awaitCollected(base + "/media/<removed-path>");
        activity.pause().stop();

        // The two list requests differ only by query, so they aggregate into one stat for the path
        // with a c_total of 2.
        Map<String, String> list = awaitStat(base + "/guide/list");
        assertEquals("2", list.get("c_total"));
        assertEquals("2", list.get("c_reply_200"));
        assertEquals("0", list.get("c_total_noreply"));
        // 127.0.0.1 packed with its first byte lowest
        assertEquals("16777343", list.get("s_ip"));
        assertEquals("{\"127.0.0.1\":\"2\"}", list.get("c_host_name"));
        Map<String, String> missing = awaitStat(base + "/guide/missing");
        assertEquals("1", missing.get("c_total"));
        assertEquals("0", missing.get("c_reply_200"));
        assertEquals("{\"404\":\"1\"}", missing.get("c_reply_others"));
        // one stat for the files of a folder
        assertEquals("2", awaitStat(base + "/media/<removed-path>").get("c_reply_200"));
    }

    @Test
    public void failedRequestsAreCountedByCauseUnderTheirMaskedUrl() throws Exception {
        HttpSender sender = ComponentRegistry.get(HttpSender.class);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        // a media host that does not resolve: its name is masked, the query dropped
        try {
            // The fast client is called directly so the request goes to a host that does not
            // resolve; execute must throw UnknownHostException, or fail() ends the test.
            sender.getFastClient().newCall(new Request.Builder()
                    .url("https://cdn7.media.example/v/feed?sig=abc").build()).execute().close();
            fail("the media host does not resolve");
        } catch (UnknownHostException expected) {
        }
        // Failed requests are keyed by this masked URL, while c_host_name still records the real
        // host.
        String masked = "https://<replace-domain>.media.example/v/feed";
        awaitCollected(masked);
        activity.pause().stop();

        Map<String, String> stat = awaitStat(masked);
        assertEquals("1", stat.get("c_total"));
        assertEquals("1", stat.get("c_total_noreply"));
        assertEquals("1", stat.get("c_noreply_dns_err"));
        assertEquals("0", stat.get("c_reply_200"));
        assertEquals("{\"cdn7.media.example\":\"1\"}", stat.get("c_host_name"));
    }

    @Test
    public void aRequestDuringWhichTheNetworkChangesIsNotCounted() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpSender sender = ComponentRegistry.get(HttpSender.class);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ExecutorService caller = Executors.newSingleThreadExecutor();

        // The slow POST runs on its own thread because it blocks until slowRelease, leaving this
        // thread free to send the broadcast.
        Future<?> slow = caller.submit(() -> {
            post(sender, base + "/slow/upload");
            return null;
        });
        // Waiting for slowArrived guarantees that the network change happens while the request is
        // in flight.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        // A CONNECTIVITY_ACTION with EXTRA_NO_CONNECTIVITY true reports the network as gone, and
        // idling the main looper delivers it to registered receivers before the request is
        // released.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        slowRelease.countDown();
        slow.get(10, TimeUnit.SECONDS);
        caller.shutdown();
        // A normal request after the change shows that counting still works, so the absent /slow
        // stat is not explained by the collector being idle.
        post(sender, base + "/guide/list");
        awaitCollected(base + "/guide/list");
        activity.pause().stop();

        assertEquals("1", awaitStat(base + "/guide/list").get("c_total"));
        // loggedStat is used instead of awaitStat, which would fail after its retries when no stat
        // is reported.
        assertNull(loggedStat(base + "/slow/upload"));
    }

    /**
     * Posts a one-character text body and reads the whole response body so the call completes
     * before the response is closed.
     */
    private static void post(HttpSender sender, String url) throws IOException {
        try (Response response = sender.postRequest(url, RequestBody.create(MediaType.get("text/plain"), "q"))) {
            response.body().string();
        }
    }

    private static void get(HttpSender sender, String url) throws IOException {
        try (Response response = sender.getFastClient().newCall(new Request.Builder().url(url).build()).execute()) {
            response.body().string();
        }
    }

    /** Waits until the collector holds a stat of this URL (it aggregates on its own thread). */
    private static void awaitCollected(String uri) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, reading the collector's stats map
        // directly.
        for (int i = 0; i < 200; i++) {
            for (HttpStat stat : HttpStatCollector.CollectorHolder.instance.stats.values()) {
                if (uri.equals(stat.uri)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no stat collected for " + uri);
    }

    private static Map<String, String> awaitStat(String uri) throws InterruptedException {
        Map<String, String> found = null;
        // Each round idles the main looper so that work posted there can run, then rereads the
        // log; the bound is the same as in awaitCollected.
        for (int i = 0; i < 200 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found = loggedStat(uri);
            if (found == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("stat of " + uri + " reported", found);
        return found;
    }

    /** The last stat of this URI that the callback logged, as key to value; null if none. */
    private static Map<String, String> loggedStat(String uri) {
        StringBuilder log = new StringBuilder();
        // Messages are joined before splitting, so a block is parsed whole however it was spread
        // over log calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpStatUnit")) {
            log.append(item.msg);
        }
        Map<String, String> found = null;
        // Each block after the begin marker holds lines of the form "[key] value"; for example,
        // "[c_total] 2" becomes c_total mapped to 2.
        for (String block : log.toString().split("=================begin====================")) {
            Map<String, String> stat = new HashMap<>();
            for (String line : block.split("\n")) {
                int end = line.indexOf("] ");
                // Lines that lack the leading "[" or the "] " separator are ignored, so marker
                // remnants and blank lines drop out.
                if (line.startsWith("[") && end > 0) {
                    stat.put(line.substring(1, end), line.substring(end + 2));
                }
            }
            // Later blocks replace earlier matches, so the last report of the URI wins.
            if (uri.equals(stat.get("uri"))) {
                found = stat;
            }
        }
        return found;
    }
}
