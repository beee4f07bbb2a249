/*
 * Stand-in servers for the hosts the app names (their real servers cannot be had here), on this machine:
 * https on port 443 (api.service.example, stats.example, files-hk.upload.example). They do the work the app
 * expects and print what they receive:
 * - guide API: POST /welog/task/get_hot_wall_paper_video answers the list of the media it serves;
 *   GET /media/<file> serves those files, with Range support;
 * - stat collector: POST /y.gif decrypts (AES/CBC/NoPadding, the app's key as key and IV), cuts to
 *   data-len, gunzips and decodes the event frames, answers 200;
 * - DFS: POST /file/token answers a token; POST /file/new takes a multipart upload with that token.
 * Run: java stubs/server/StandInServers.java <work dir> (the work dir holds the keystore; see stubs/start.sh).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {

    static final byte[] STAT_KEY = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.UTF_8);
    static final Color[] COVER_COLORS = {new Color(0xC62828), new Color(0x2E7D32), new Color(0x1565C0), new Color(0xF9A825), new Color(0x6A1B9A)};

    static File media;
    static PrintStream received;
    static final List<String> tokens = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File work = new File(args.length > 0 ? args[0] : "target/stubs");
        media = new File(work, "media");
        makeMedia();
        received = new PrintStream(new java.io.FileOutputStream(new File(work, "received.log"), true), true, "UTF-8");

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(work, "server.p12"))));
        https.createContext("/welog/task/get_hot_wall_paper_video", StandInServers::guideList);
        https.createContext("/media/", StandInServers::mediaFile);
        https.createContext("/y.gif", StandInServers::statCollector);
        https.createContext("/file/token", StandInServers::dfsToken);
        https.createContext("/file/new", StandInServers::dfsUpload);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        log("ready: https 127.0.0.1:" + https.getAddress().getPort());
    }

    static void log(String line) {
        String text = "[stand-in] " + line;
        System.out.println(text);
        if (received != null) {
            received.println(text);
        }
    }

    static SSLContext sslContext(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Cover images (one solid colour each) and short video files for the guide list. */
    static void makeMedia() throws IOException {
        media.mkdirs();
        for (int i = 0; i < COVER_COLORS.length; i++) {
            File cover = new File(media, "cover" + (i + 1) + ".png");
            if (!cover.exists()) {
                BufferedImage image = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(COVER_COLORS[i]);
                g.fillRect(0, 0, 500, 200);
                g.dispose();
                ImageIO.write(image, "png", cover);
            }
            File video = new File(media, "guide" + (i + 1) + ".mp4");
            if (!video.exists()) {
                // An ISO media header box ("ftyp") followed by filler: the bytes a player is handed.
                ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                buffer.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                        .put("isommp41".getBytes(StandardCharsets.US_ASCII));
                buffer.putInt(64 * 1024 - 24).put("free".getBytes(StandardCharsets.US_ASCII));
                Files.write(video.toPath(), buffer.array());
            }
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answerJson(HttpExchange exchange, int code, String json) throws IOException {
        answer(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void guideList(HttpExchange exchange) throws IOException {
        String request = new String(readBody(exchange), StandardCharsets.UTF_8);
        log("guide list " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " body=" + request);
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host").replaceAll(":443$", "") + "/media/";
        StringBuilder json = new StringBuilder("{\"info\":[");
        File[] videos = media.listFiles((dir, name) -> name.endsWith(".mp4"));
        java.util.Arrays.sort(videos);
        for (int i = 0; i < videos.length; i++) {
            String id = videos[i].getName().replace("guide", "").replace(".mp4", "");
            json.append(i == 0 ? "" : ",").append("{\"video_url\":").append(quote(base + videos[i].getName()))
                    .append(",\"image_url\":").append(quote(base + "cover" + id + ".png"))
                    .append(",\"post_id\":").append(quote(id)).append('}');
        }
        json.append("]}");
        answerJson(exchange, 200, json.toString());
    }

    static void mediaFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(media, name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        log("media GET " + name + (range == null ? "" : " " + range));
        if (name.contains("/") || !file.isFile()) {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".png") ? "image/png" : "video/mp4";
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            long start = Long.parseLong(bounds[0].trim());
            long end = bounds.length > 1 && !bounds[1].trim().isEmpty() ? Long.parseLong(bounds[1].trim()) : bytes.length - 1;
            if (start >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                answer(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            end = Math.min(end, bytes.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            answer(exchange, 206, type, java.util.Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
            return;
        }
        answer(exchange, 200, type, bytes);
    }

    static void statCollector(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        try {
            byte[] data = body;
            if (exchange.getRequestURI().getQuery() != null && exchange.getRequestURI().getQuery().contains("encrypt=1")) {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STAT_KEY, "AES"), new IvParameterSpec(STAT_KEY));
                data = cipher.doFinal(data);
            }
            String dataLength = exchange.getRequestHeaders().getFirst("data-len");
            if (dataLength != null) {
                data = java.util.Arrays.copyOf(data, Integer.parseInt(dataLength.trim()));
            }
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
            log("stat " + EventFrames.describe(data));
            answer(exchange, 200, "text/plain", new byte[0]);
        } catch (Exception e) {
            log("stat: unreadable upload of " + body.length + " bytes: " + e);
            answer(exchange, 400, "text/plain", new byte[0]);
        }
    }

    static void dfsToken(HttpExchange exchange) throws IOException {
        String request = new String(readBody(exchange), StandardCharsets.UTF_8);
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            tokens.add(token);
        }
        log("dfs token request " + request + " -> " + token);
        answerJson(exchange, 200, "{\"data\":" + quote(token) + "}");
    }

    static void dfsUpload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), readBody(exchange));
        String authorization = parts.containsKey("Authorization") ? new String(parts.get("Authorization"), StandardCharsets.UTF_8) : "";
        boolean known;
        synchronized (tokens) {
            known = tokens.contains(authorization.trim());
        }
        log("dfs upload " + exchange.getRequestURI() + " parts=" + Multipart.describe(parts) + (known ? "" : " (unknown token: 401)"));
        if (!known) {
            answerJson(exchange, 401, "{\"error\":\"token\"}");
            return;
        }
        answerJson(exchange, 200, "{\"url\":" + quote("https://files-hk.upload.example/file/" + UUID.randomUUID()) + "}");
    }

    /** multipart/* bodies: each part's name (or file name) and content. */
    static final class Multipart {
        static Map<String, byte[]> parse(String contentType, byte[] body) {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            if (contentType == null || !contentType.contains("boundary=")) {
                return parts;
            }
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String section : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = section.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = section.substring(0, headerEnd);
                String content = section.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                parts.put(name.find() ? name.group(1) : "part" + parts.size(), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }

        static String describe(Map<String, byte[]> parts) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(part.getKey()).append(": ").append(part.getValue().length).append(" bytes");
            }
            return text.append('}').toString();
        }
    }

    /**
     * Decodes the stat SDK's event frames, in the layout of app.parcel.EventEncoder (big-endian): int frame
     * length, int uri, body; strings as unsigned short length + UTF-8, maps as int count + key/value strings.
     * uri 890001 carries common events (DefaultCommonEvent with its CustomEvent list), the others one basic
     * event (FullBasicEvent: DAU, install, login, register).
     */
    static final class EventFrames {
        static final String[] COMMON_HEAD = {"deviceId", "os", "osVersion", "imei", "imsi", "clientVersion", "sessionId",
                "tz", "locale", "country", "resolution"};
        static final String[] COMMON_TAIL = {"isp", "channel", "model", "vendor", "sdkVersion", "appKey", "guid", "hdid", "mac"};
        static final String[] BASIC = {"time", "appKey", "version", "from", "guid", "imei", "mac", "net", "sys",
                "manufacturer", "model", "osVersion", "locale", "resolution", "simOperator", "androidId", "sessionId",
                "opId", "hdid", "deviceId", "uid", "alpha"};

        static String describe(byte[] data) {
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            StringBuilder text = new StringBuilder();
            while (in.remaining() >= 8) {
                int start = in.position();
                int length = in.getInt();
                int uri = in.getInt();
                ByteBuffer body = ByteBuffer.wrap(data, start + 8, length - 8).slice().order(ByteOrder.BIG_ENDIAN);
                text.append(text.length() > 0 ? "\n  " : "").append("uri ").append(uri).append(": ");
                text.append(uri == 890001 ? common(body) : basic(body));
                in.position(start + length);
            }
            return text.toString();
        }

        static String string(ByteBuffer in) {
            byte[] bytes = new byte[in.getShort() & 0xffff];
            in.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        static Map<String, String> map(ByteBuffer in) {
            Map<String, String> map = new LinkedHashMap<>();
            for (int count = in.getInt(); count > 0; count--) {
                String key = string(in);
                map.put(key, string(in));
            }
            return map;
        }

        static String common(ByteBuffer in) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("uid", in.getInt());
            for (String name : COMMON_HEAD) {
                fields.put(name, string(in));
            }
            fields.put("dpi", in.getInt());
            for (String name : COMMON_TAIL) {
                fields.put(name, string(in));
            }
            StringBuilder events = new StringBuilder();
            for (int count = in.getInt(); count > 0; count--) {
                long time = in.getLong();
                in.getLong();
                in.getLong();
                String net = string(in);
                Map<String, String> extra = map(in);
                String eventId = string(in);
                events.append("\n    event ").append(eventId).append(" time=").append(time).append(" net=").append(net)
                        .append(" info=").append(map(in)).append(extra.isEmpty() ? "" : " extra=" + extra);
            }
            return "common " + fields + events;
        }

        static String basic(ByteBuffer in) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String name : BASIC) {
                fields.put(name, string(in));
            }
            fields.put("eventMap", map(in));
            fields.put("countryCode", string(in));
            return "basic " + fields;
        }
    }
}
