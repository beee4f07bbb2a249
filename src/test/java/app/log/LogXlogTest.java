/*
 * Checks that lines logged through LogFacade and GlobalLogger reach logcat, as seen through
 * ShadowLog, and today's xlog file named package_yyyyMMdd.xlog under the external files dir. Each
 * test tags its message with a random UUID, so lines left in the shared file by earlier tests
 * cannot match. waitForLine flushes every printer in LogFacade.printers and rereads the file until
 * some line ends with the expected text, recording success in the found field. The level test
 * checks what is absent only after its last-logged line shows.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** J32: LogFacade / GlobalLogger lines reach logcat and today's xlog file under <externalFilesDir>/xlog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests: the native stand-ins load in one class loader only
public class LogXlogTest {

    private File xlogFile;

    @Before
    public void setUp() {
        xlogFile = todaysXlogFile();
    }

    /**
     * Today's xlog file of this test's app. The xlog appender is process-wide: when an earlier test in this JVM
     * opened it for that test's app, it is opened for this app as a fresh process would.
     */
    public static File todaysXlogFile() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "xlog");
        if (!dir.isDirectory() && XlogPrinter.instance != null) {
            XlogPrinter.instance.openAppender(app, android.util.Log.INFO);
        }
        // Locale.US keeps the yyyyMMdd digits ASCII whatever the default locale is.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return new File(dir, app.getPackageName() + "_" + today + ".xlog");
    }

    @Test
    public void logFacadeLineReachesTodaysXlogFileAfterFlush() throws Exception {
        String msg = "line " + UUID.randomUUID();
        LogFacade.info("LogXlogTest", msg);
        // The expected ending starts with a space and the level letter, so only the tail after the
        // line's header prefix is matched.
        assertTrue(waitForLine(" I/LogXlogTest: " + msg).toString(), found);
        boolean logcat = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogXlogTest")) {
            // Both type and exact message must match, so the INFO level is checked along with the
            // text.
            logcat |= item.type == android.util.Log.INFO && item.msg.equals(msg);
        }
        assertTrue("logcat", logcat);
    }

    @Test
    public void onlyInfoAndAboveReachXlogAndGlobalLoggerOnlyErrors() throws Exception {
        String id = UUID.randomUUID().toString();
        LogFacade.debug("LogXlogTest", "facade debug " + id);
        GlobalLogger.info("LogXlogTest", "global info " + id);
        GlobalLogger.debug("LogXlogTest", "global debug " + id);
        GlobalLogger.error("LogXlogTest", "global error " + id, new IllegalStateException("boom " + id));
        // The error is logged last, so once its line is in the file, the earlier calls would have
        // been written too had they passed the level filter.
        List<String> lines = waitForLine(" E/LogXlogTest: global error " + id);
        assertTrue(lines.toString(), found);
        String text = String.join("\n", lines);
        assertTrue("stack trace follows the message", text.contains("java.lang.IllegalStateException: boom " + id));
        assertFalse(text.contains("facade debug " + id));
        assertFalse(text.contains("global info " + id));
        assertFalse(text.contains("global debug " + id));
    }

    @Test
    public void longMessageIsWrittenInChunksOf512() throws Exception {
        String id = UUID.randomUUID().toString();
        StringBuilder msg = new StringBuilder(id);
        // Pads the UUID with letters cycling a..z until it is 1200 chars long, giving chunks
        // 0-511, 512-1023 and a final 176 chars.
        while (msg.length() < 1200) {
            msg.append((char) ('a' + msg.length() % 26));
        }
        LogFacade.warn("LogXlogChunks", msg.toString());
        String last = msg.substring(1024);
        List<String> lines = waitForLine(" W/LogXlogChunks: " + last);
        assertTrue(lines.toString(), found);
        List<String> chunks = new ArrayList<>();
        for (String line : lines) {
            int at = line.indexOf(" W/LogXlogChunks: ");
            if (at >= 0) {
                chunks.add(line.substring(at + " W/LogXlogChunks: ".length()));
            }
        }
        // The first chunk is located by its content, and the next two lines must follow it
        // directly and in order.
        int first = chunks.indexOf(msg.substring(0, 512));
        assertTrue(chunks.toString(), first >= 0);
        assertEquals(msg.substring(512, 1024), chunks.get(first + 1));
        assertEquals(last, chunks.get(first + 2));
    }

    /**
     * Set by waitForLine and read by the caller right after the call; nothing else resets it.
     */
    private boolean found;

    /** Flushes every LogFacade printer the way the upload does, then reads the file until the line shows. */
    private List<String> waitForLine(String end) throws Exception {
        List<String> lines = new ArrayList<>();
        found = false;
        // Up to 100 rounds of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !found; i++) {
            for (Object printer : (ArrayList<?>) LogFacade.printers.value) {
                ((LogPrinter) printer).flush();
            }
            // A file that is not yet created counts as empty, so the wait continues instead of
            // throwing.
            lines = xlogFile.exists() ? Files.readAllLines(xlogFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            for (String line : lines) {
                found |= line.endsWith(end);
            }
            if (!found) {
                Thread.sleep(100);
            }
        }
        return lines;
    }
}
