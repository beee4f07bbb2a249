/*
 * Captures recent system logcat output as text for crash reports. readLogcat runs logcat as a
 * child process and passes its combined output to readLogLines. That method reads the whole
 * stream, splits it into lines, keeps only the first line mentioning google-breakpad, and joins
 * the kept lines with newlines. The BreakpadFilterState argument carries the first-seen flag, so a
 * state reused across calls drops every breakpad line after the first one overall.
 */
package app.lorridex;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.async.BoundedList;
import app.util.LogFileUtils;

/**
 * Allows access and dump of system logcat.
 * <p>
 * 允许访问和转储系统 logcat。
 */
public final class LogcatReader {

    private LogcatReader() {
    }

    /**
     * Read the last 370 lines in system log.
     * <p>
     * 读取系统日志的最后 370 行。
     *
     * @return a string of newest lines in system log trimmed by filter
     * <p>
     * 由过滤器修剪的系统日志最新行字符串
     */
    public static String readLogcat() throws Throwable {
        int pid = android.os.Process.myPid();
        final int maxLines = 370;
        List<String> command = new ArrayList<>();
        command.add("logcat");
        List<String> filterSpecs = new ArrayList<>();
        // -t 370 prints only the most recent 370 lines and then exits, and -v time prefixes each
        // line with its timestamp. The exit is what lets the read below reach end of stream.
        filterSpecs.add("-t");
        filterSpecs.add(String.valueOf(maxLines));
        filterSpecs.add("-v");
        filterSpecs.add("time");
        command.addAll(filterSpecs);
        // Merging stderr into stdout means error text from logcat is returned like ordinary log
        // lines.
        Process process = new ProcessBuilder()
                .command(command)
                .redirectErrorStream(true)
                .start();
        try {
            BreakpadFilterState state = new BreakpadFilterState();
            return readLogLines(process.getInputStream(), state);
        } finally {
            // destroy runs even when reading throws, so the child process is not left running.
            process.destroy();
        }
    }

    /**
     * Filter some noisy or unwanted lines.
     * <p>
     * 过滤部分噪音或不需要的行。
     *
     * @param stream       the log stream
     *                     <p>
     *                     日志流
     * @param filterState  the filter state indicating whether there are breakpad logs
     *                     <p>
     *                     指示是否有 breakpad 日志的过滤器状态
     * @return a string of pruned log lines
     */
    public static String readLogLines(InputStream stream, BreakpadFilterState filterState)
            throws IOException {
        Reader reader = new InputStreamReader(stream);
        String result;
        try {
            StringWriter writer = new StringWriter();
            // Reads in 8192-character chunks until end of stream, then filters the full text.
            char[] buffer = new char[8192];
            while (true) {
                int bufferLength = reader.read(buffer);
                if (bufferLength == -1) {
                    break;
                }
                writer.write(buffer, 0, bufferLength);
            }
            result = writer.toString();
        } finally {
            LogFileUtils.closeQuietly(reader);
        }

        final String splitPattern = "\\r?\\n";
        // Splits on LF or CRLF, so Windows-style line ends leave no stray carriage returns.
        final String[] lines = result.split(splitPattern);
        final int maxProcessedLines = 100;
        // Kept lines go into a list with a capacity of 100, fewer than the 370 requested from
        // logcat.
        List<String> processed = new BoundedList<>(maxProcessedLines);
        final String breakpadTag = "google-breakpad";

        for (String line : lines) {
            boolean keep = true;
            if (line.contains(breakpadTag)) {
                if (!filterState.breakpadSeen) {
                    filterState.breakpadSeen = true;
                } else {
                    // Only keep the first breakpad line.
                    // 只保留第一条 breakpad 日志
                    keep = false;
                }
            }

            if (keep) {
                processed.add(line);
            }
        }

        return TextUtils.join("\n", processed);
    }
}
