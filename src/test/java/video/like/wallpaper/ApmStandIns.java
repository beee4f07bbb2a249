/*
 * Gives tests a byte offset into received.log and reads only what follows it. awaitLine polls
 * findLine, which reads through receivedSince, splits the text into entries and matches them by
 * substrings. writeTombstone works apart from the log: it puts a crash file under the app's
 * filesDir.
 */
package video.like.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads what the stand-in servers logged (target/stubs/received.log) after a mark, since other runs
 * append to the same file; waits a bounded time, running the main looper meanwhile. Also writes the
 * tombstones a device's crash handler leaves.
 */
public final class ApmStandIns {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private static final File RECEIVED = new File("target/stubs/received.log");

    private ApmStandIns() {
    }

    public static long mark() {
        // The file length in bytes, 0 if the file does not exist yet, so later reads start right
        // after what is already there.
        return RECEIVED.length();
    }

    /** The first entry written after the mark that holds every part, or null after about 20 s. */
    public static String awaitLine(long mark, String... parts) throws Exception {
        // 200 rounds of one main-looper idle plus 100 ms, about 20 s; idling lets main-thread work
        // that sends the requests go on.
        for (int i = 0; i < 200; i++) {
            String line = findLine(mark, parts);
            if (line != null) {
                return line;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return null;
    }

    /** All that the stand-ins logged after the mark. */
    public static String receivedSince(long mark) throws IOException {
        byte[] log = Files.readAllBytes(RECEIVED.toPath());
        // Clamps the mark to the file length, so a file shorter than the mark gives empty text
        // rather than an exception.
        return new String(log, (int) Math.min(mark, log.length), (int) Math.max(0, log.length - mark),
                StandardCharsets.UTF_8);
    }

    /**
     * A tombstone as xCrash writes one for the app's process, in its place
     * (filesDir/tombstones/tombstone_<time>_<version>__<process>.<type>.xcrash): the common head, then body.
     */
    public static File writeTombstone(String crashType, String startTime, String crashTime, String body) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tombstones");
        dir.mkdirs();
        // Time and version in the name are fixed, so each call with the same crash type overwrites
        // the same file.
        File file = new File(dir, "tombstone_00001797300000000000_1.0__video.like.wallpaper." + crashType + ".xcrash");
        String head = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                + "Tombstone maker: 'xCrash 3.1.0'\n"
                + "Crash type: '" + crashType + "'\n"
                + "Start time: '" + startTime + "'\n"
                + "Crash time: '" + crashTime + "'\n"
                + "App ID: 'video.like.wallpaper'\n"
                + "App version: '1.0'\n"
                + "Rooted: 'No'\n"
                + "API level: '35'\n"
                + "OS version: '15'\n"
                + "ABI list: 'arm64-v8a'\n"
                + "Manufacturer: 'robolectric'\n"
                + "Brand: 'robolectric'\n"
                + "Model: 'robolectric'\n"
                + "Build fingerprint: 'robolectric'\n"
                + "ABI: 'arm64'\n";
        Files.write(file.toPath(), (head + body).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String findLine(long mark, String... parts) throws IOException {
        String text = receivedSince(mark);
        // an entry is a "[stand-in]" line or an "    event" line with the lines that continue it
        for (String line : text.split("\n(?=\\[stand-in\\]|    event )")) {
            boolean all = true;
            for (String part : parts) {
                // Every part must appear; with no parts, the first entry matches.
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }
}
