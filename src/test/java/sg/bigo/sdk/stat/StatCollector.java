/*
 * Reads, for tests, what the stat uploads produced. The ApmStandIns.mark() taken at construction
 * bounds the log text that frames() parses into this device's frames, and events, basic and the
 * await helpers filter and poll those frames. Static helpers replace or build StatClient instances
 * and query the SQLite stat databases directly. Tests create a collector before triggering
 * reports, so the mark comes before the uploads they expect. The await helpers idle the
 * Robolectric main looper between polls so that work posted there can run.
 */
package sg.bigo.sdk.stat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.module.AppContext;
import app.stat2.StatInfoProviderImpl;
import app.stat2.StatManager;
import video.like.wallpaper.ApmStandIns;

/**
 * Test support: what the stand-in collector logged (target/stubs/received.log) after a mark, kept to
 * the frames of this test's device, and a fresh stat client for the test's App (StatManager keeps the
 * first process-wide client, which belongs to the App of an earlier test in the same JVM).
 */
final class StatCollector {
    /**
     * Mark handed to receivedSince, so only text logged after construction is parsed.
     */
    private final long start;
    /**
     * Wall-clock lower bound for an event's time field: events() drops lines made earlier, such as
     * rows of an earlier test uploaded late.
     */
    private final long since;
    /**
     * A frame line is kept only when it carries deviceId=<this value> followed by a comma, so a
     * longer id that starts with this one does not match.
     */
    final String deviceId;

    StatCollector() {
        start = ApmStandIns.mark();
        since = System.currentTimeMillis();
        deviceId = new StatInfoProviderImpl().getDeviceId();
    }

    /** Replaces the process-wide client by one of the App of the running test. */
    static StatClient freshClient() throws ReflectiveOperationException {
        // The current client is reused only when its private context field is the very Application
        // object of the running test, compared by reference. Otherwise statClient is cleared
        // before init, and whatever getStatClient then gives is returned.
        StatClient client = StatManager.statClient;
        if (client != null) {
            // context is private to StatClient, so it is read through reflection.
            java.lang.reflect.Field context = StatClient.class.getDeclaredField("context");
            context.setAccessible(true);
            if (context.get(client) == AppContext.getContext().getApplicationContext()) {
                return client;
            }
        }
        StatManager.statClient = null;
        StatManager.init(AppContext.getContext());
        return StatManager.getStatClient();
    }

    /** A second stat client of the app (its own appKey, so its own database), sending to url. */
    static StatClient localClient(int appKey, String url) {
        // A single HttpSender carries the given url, so every upload of this client goes there.
        // The tests read appKey 106's rows from stat_db_106_ui.
        stat.http.HttpSender.HttpSenderBuilder sender = new stat.http.HttpSender.HttpSenderBuilder();
        sender.yyUrl = url;
        sender.dns = new app.stat2.DnsResolver();
        sg.bigo.sdk.stat.config.Config.Builder builder = new sg.bigo.sdk.stat.config.Config.Builder();
        builder.appKey = appKey;
        builder.processName = app.util.ProcessNameProvider.getProcessName();
        builder.baseUri = new app.endpoint.BaseUris();
        builder.infoProvider = new StatInfoProviderImpl();
        builder.dataPacker = new app.stats.packer.YyDataPacker();
        builder.senders.add(new stat.http.HttpSender(sender));
        builder.logger = new app.stat2.StatLogger();
        return new StatClient(AppContext.getContext(), new sg.bigo.sdk.stat.config.Config(builder));
    }

    /** The rows sql selects from the stat database db, each row's columns joined by "|". */
    static List<String> rows(String db, String sql) {
        List<String> rows = new ArrayList<>();
        // A missing file means the client has not created the database yet. That case answers no
        // rows instead of letting openDatabase fail.
        File path = AppContext.getContext().getDatabasePath(db);
        if (!path.exists()) {
            return rows;
        }
        try (android.database.sqlite.SQLiteDatabase database = android.database.sqlite.SQLiteDatabase.openDatabase(
                path.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
             android.database.Cursor cursor = database.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Blob columns print as <blob> and other types go through getString, so a row
                    // of eventId and event reads like 0999111|{"k":"v"}.
                    row.append(i == 0 ? "" : "|").append(cursor.getType(i) == android.database.Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } catch (android.database.sqlite.SQLiteException notCreatedYet) {
            rows.clear();
        }
        return rows;
    }

    /** Runs one statement with its arguments on the stat database db. */
    static void exec(String db, String sql, Object... args) {
        // There is no file check here, so this fails if the database does not exist yet. Callers
        // wait for a row first.
        try (android.database.sqlite.SQLiteDatabase database = android.database.sqlite.SQLiteDatabase.openDatabase(
                AppContext.getContext().getDatabasePath(db).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)) {
            database.execSQL(sql, args);
        }
    }

    /** Waits (idling the main looper) until sql selects count rows or more; at most ~20 s. */
    static List<String> awaitRows(String db, String sql, int count) throws InterruptedException {
        List<String> rows = rows(db, sql);
        // 200 polls of 100 ms give the ~20 s bound. The looper is idled before each read so that
        // work posted to the main thread can write its rows.
        for (int i = 0; i < 200 && rows.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            rows = rows(db, sql);
        }
        return rows;
    }

    /** The frames of uri whose line contains every one of the given texts. */
    List<String> basic(int uri, String... texts) throws IOException {
        List<String> found = new ArrayList<>();
        for (String frame : basic(uri)) {
            boolean all = true;
            for (String text : texts) {
                all &= frame.contains(text);
            }
            if (all) {
                found.add(frame);
            }
        }
        return found;
    }

    /** The frames this device's uploads carried since the mark: each frame line with its event lines. */
    List<String> frames() throws IOException {
        String text = ApmStandIns.receivedSince(start);
        List<String> frames = new ArrayList<>();
        // Index of the frame that following event lines attach to. It is -1 when the last frame
        // line was another device's or when some other line ended the frame.
        int current = -1;
        for (String line : text.split("\n")) {
            // A frame line either contains "stat uri " or starts with two spaces and "uri ". The
            // kept text starts at "uri ", so "  uri 890003: basic {…}" becomes "uri 890003: basic
            // {…}".
            if (line.contains("stat uri ") || line.startsWith("  uri ")) {
                current = -1;
                if (line.contains("deviceId=" + deviceId + ",")) {
                    frames.add(line.substring(line.indexOf("uri ")));
                    current = frames.size() - 1;
                }
            } else if (line.startsWith("    event ") && current >= 0) {
                // Event lines are indented four spaces and are appended trimmed, one per line,
                // which is the shape events() splits again.
                frames.set(current, frames.get(current) + "\n" + line.trim());
            } else {
                current = -1;
            }
        }
        return frames;
    }

    /**
     * The event lines ("event <id> time=… info={…} extra={…}") of this device made since the mark,
     * each once: a test that starts the stat client again leaves two clients on one cache, which may
     * both upload a row, also later than the test that made it.
     */
    List<String> events(String eventId) throws IOException {
        List<String> found = new ArrayList<>();
        List<String> made = new ArrayList<>();
        for (String frame : frames()) {
            for (String line : frame.split("\n")) {
                // an event packed by both clients differs only in its session_seq: one per time made
                String time = line.replaceAll("^event \\S+ time=(\\d+) .*", "$1");
                // Duplicates are found by time across all frames. Two 0999101 lines with time=5000
                // count once, and so would two events of one id made in the same millisecond.
                if (line.startsWith("event " + eventId + " ") && !made.contains(time)
                        && Long.parseLong(time) >= since) {
                    found.add(line);
                    made.add(time);
                }
            }
        }
        return found;
    }

    /** The object-event frames ("uri <uri>: basic {…}") of this device since the mark. */
    List<String> basic(int uri) throws IOException {
        List<String> found = new ArrayList<>();
        for (String frame : frames()) {
            // The trailing ": " keeps uri 89000 from matching frames of 890001.
            if (frame.contains("uri " + uri + ": ")) {
                found.add(frame);
            }
        }
        return found;
    }

    /** Waits (idling the main looper) until at least count events of eventId arrived; at most ~20 s. */
    List<String> awaitEvents(String eventId, int count) throws Exception {
        List<String> found = events(eventId);
        for (int i = 0; i < 200 && found.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            found = events(eventId);
        }
        return found;
    }

    /**
     * Same polling as awaitEvents, over the object-event frames of uri. After the bound it returns
     * what it has, even if that is fewer than count.
     */
    List<String> awaitBasic(int uri, int count) throws Exception {
        List<String> found = basic(uri);
        for (int i = 0; i < 200 && found.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            found = basic(uri);
        }
        return found;
    }
}
