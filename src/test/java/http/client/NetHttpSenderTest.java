/*
 * Tests the app's registered HttpSender against an HttpServer that each test starts on a loopback
 * port. The server records each request's method, URI, user agent, signature header and body into
 * received, then answers 200 with a small JSON body. Signatures are recomputed here with
 * HMAC-SHA256 and base62. failureOf injects lookup failures by swapping the DNS of a client
 * derived from the fast client.
 */
package http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.init.ComponentRegistry;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import video.like.wallpaper.GuideDeviceApp;

/**
 * J19 app HTTP clients and J22 request signing: the HttpSender component that the App registers at
 * start (GuideModule.registerProvider), reached through ComponentRegistry as the guide fetch does,
 * against a server of this test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class NetHttpSenderTest {

    /** The key of the exchangekey stand-in (stubs/native/exchangekey.c). */
    private static final byte[] SIGN_KEY = "local-exchangekey-stand-in".getBytes(StandardCharsets.US_ASCII);
    /**
     * The index of each character is its digit value, from 0 through 61.
     */
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("uri", exchange.getRequestURI().toString());
            request.put("user-agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            request.put("bigo-signature", exchange.getRequestHeaders().getFirst("bigo-signature"));
            // The body is read fully before the response is sent, so received holds the complete
            // request once the client has its answer.
            request.put("body", new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            received.add(request);
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops with no delay for open exchanges; each test binds its own server.
        server.stop(0);
    }

    private String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    @Test
    public void postRequestOfTheRegisteredSenderSendsTheBodySigned() throws Exception {
        HttpSender sender = ComponentRegistry.get(HttpSender.class);
        String json = "{\"appid\":\"YOUR_APP_ID\",\"region\":\"others\"}";
        String path = "/welog/task/get_hot_wall_paper_video?from=net";

        // Try-with-resources closes the response after its body is read, releasing the connection.
        try (Response response = sender.postRequest(url(path),
                RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))) {
            assertEquals(200, response.code());
            assertEquals("{\"code\":0}", response.body().string());
        }

        assertEquals(1, received.size());
        Map<String, String> request = received.get(0);
        assertEquals("POST", request.get("method"));
        assertEquals(path, request.get("uri"));
        assertEquals(json, request.get("body"));
        // the client's tag replaces the provider's user agent (BigoSignInterceptor)
        assertEquals("BigoHttpClient", request.get("user-agent"));
        // "<bigo-cookie>.<path with query>.<body>", HMAC'd by the native library, in base 62
        assertEquals(base62(hmac("." + path + "." + json)), request.get("bigo-signature"));
    }

    @Test
    public void longAndFastClientsShareTheUnsignedBaseAndDifferInTimeouts() throws Exception {
        HttpSender sender = ComponentRegistry.get(HttpSender.class);
        OkHttpClient base = sender.createBaseClient();
        OkHttpClient longClient = sender.getClient();
        OkHttpClient fast = sender.getFastClient();

        // The long client reads for 300000 ms (5 minutes) and writes for 45000 ms, and keeps the
        // base client's connect timeout. The fast client uses 15 s for all three, with a 5 s ping
        // interval.
        assertEquals(300000, longClient.readTimeoutMillis());
        assertEquals(45000, longClient.writeTimeoutMillis());
        assertEquals(base.connectTimeoutMillis(), longClient.connectTimeoutMillis());
        assertEquals(15000, fast.connectTimeoutMillis());
        assertEquals(15000, fast.readTimeoutMillis());
        assertEquals(15000, fast.writeTimeoutMillis());
        assertEquals(5000, fast.pingIntervalMillis());
        // Reference equality shows that later calls hand out the same fast and base clients.
        assertTrue("built once", sender.getFastClient() == fast && sender.createBaseClient() == base);

        try (Response response = fast.newCall(new Request.Builder().url(url("/media/cover.jpg")).build()).execute()) {
            assertEquals(200, response.code());
        }
        Map<String, String> request = received.get(0);
        assertEquals("GET", request.get("method"));
        assertEquals("BigoHttpClient", request.get("user-agent"));
        assertNull("the base client has no signer", request.get("bigo-signature"));
    }

    @Test
    public void failuresBelowTheAppInterceptorsReachTheCallerAsIOExceptions() throws Exception {
        HttpSender sender = ComponentRegistry.get(HttpSender.class);

        // an unparsable URL is replaced by the placeholder host, which does not resolve
        try {
            // close() is reached only if the post returns; the expected path throws from
            // postRequest.
            sender.postRequest("not a url", RequestBody.create(MediaType.get("text/plain"), "x")).close();
            fail("no host behind the placeholder URL");
        } catch (UnknownHostException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("err.url.fake.example"));
        }

        // what a device without the INTERNET permission throws from the lookup
        String noPermission = "Permission denied (missing INTERNET permission?)";
        // Only the exact permission message becomes an IOException, keeping that message; any
        // other SecurityException comes through unchanged.
        assertEquals(IOException.class, failureOf(sender, new SecurityException(noPermission)).getClass());
        assertEquals(noPermission, failureOf(sender, new SecurityException(noPermission)).getMessage());
        assertEquals(SecurityException.class, failureOf(sender, new SecurityException("other")).getClass());

        // the known OkHttp null pointer on Android becomes an IOException; others stay as they are
        String proxyNpe = "Attempt to invoke virtual method 'java.net.Proxy$Type java.net.Proxy.type()' on a null object reference";
        assertEquals(IOException.class, failureOf(sender, new NullPointerException(proxyNpe)).getClass());
        assertEquals(NullPointerException.class, failureOf(sender, new NullPointerException("other")).getClass());
        // Every failure here happens at the host lookup, before any connection, so the server
        // records nothing.
        assertTrue("nothing reached the server", received.isEmpty());
    }

    /** What a call of the app's fast client throws when its host lookup throws this. */
    private Throwable failureOf(HttpSender sender, RuntimeException lookupFailure) {
        // newBuilder keeps the fast client's settings and interceptors and replaces only its DNS
        // with one that throws the given exception.
        OkHttpClient client = sender.getFastClient().newBuilder().dns(host -> {
            throw lookupFailure;
        }).build();
        // fail's AssertionError is also a Throwable and is caught and returned here. A lookup that
        // does not throw therefore shows up as a class mismatch in the caller's assertion.
        try {
            client.newCall(new Request.Builder().url("http://api.service.example/x").build()).execute().close();
            fail("the lookup throws");
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static byte[] hmac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGN_KEY, "HmacSHA256"));
        return mac.doFinal(message.getBytes());
    }

    /** Big-endian number in base 62, one extra "0" per leading zero byte. */
    private static String base62(byte[] bytes) {
        StringBuilder digits = new StringBuilder();
        // Signum 1 reads the bytes as a non-negative number even when the first byte has its high
        // bit set.
        BigInteger n = new BigInteger(1, bytes);
        BigInteger radix = BigInteger.valueOf(62);
        // Digits come out least significant first and are reversed at the end. For bytes {0x00,
        // 0x3F}, 63 = 1·62 + 1 gives "11", the leading zero byte adds "0", and the reversed result
        // is "011".
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(radix);
            digits.append(BASE62.charAt(qr[1].intValue()));
            n = qr[0];
        }
        // The loop stops one short of the last byte, so a zero last byte never adds a digit here.
        for (int i = 0; i < bytes.length - 1 && bytes[i] == 0; i++) {
            digits.append('0');
        }
        return digits.reverse().toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KiB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
