/*
 * Writes a crash report's key-value params to the error log, one field per entry, continued over
 * several lines when needed. logReport picks an ordered set of mandatory keys by crash_type, logs
 * those first, then logs every remaining param. logEntry splits long or multi-line values into
 * output lines of at most 512 characters, with indented continuation lines. The instance reuses
 * one StringBuilder, so each logEntry call overwrites its contents.
 */
package app.lorridex;

import java.util.LinkedHashSet;
import java.util.Map;

import app.crash2.CrashStat;
import app.httpstat.StatUtils;
import app.log.LogFacade;
import kotlin.text.StringsKt;

/**
 * Helper that formats and logs crash report details into the normal error log.
 * 将崩溃报告信息按字段格式化后写入普通错误日志的工具类。
 */
public final class CrashReportLogger {

    private static final String TAG = "CrashReport";

    /**
     * Mandatory keys of java crash report, which must be logged in order.
     * Java 崩溃报告中必须按顺序记录的关键字段。
     */
    public static final LinkedHashSet<String> javaCrashKeys;

    /**
     * Mandatory keys of native crash report, which must be logged in order.
     * Native 崩溃报告中必须按顺序记录的关键字段。
     */
    public static final LinkedHashSet<String> nativeCrashKeys;

    /**
     * Shared by all logEntry calls and cleared at the start of each one; 512 matches the split
     * threshold.
     */
    public final StringBuilder buffer = new StringBuilder(512);

    static {
        String[] javaKeys = new String[7];
        javaKeys[0] = "crash_type";
        javaKeys[1] = "crash_thread_tag";
        javaKeys[2] = "crash_thread_name";
        javaKeys[3] = "crash_thread_state";
        javaKeys[4] = "crash_exception_name";
        javaKeys[5] = "crash_message";
        javaKeys[6] = "crash_thread_stack";
        // mapCapacity sizes the set for its key count, and LinkedHashSet keeps insertion order,
        // which becomes the logging order.
        LinkedHashSet<String> javaKeySet = new LinkedHashSet<>(StatUtils.mapCapacity(7));
        for (int i = 0; i < 7; i++) {
            javaKeySet.add(javaKeys[i]);
        }
        javaCrashKeys = javaKeySet;

        String[] nativeKeys = {"crash_type", "native_tag", "crash_lib", "crash_thread_name", "signal",
                "Abort message", "fault addr", "backtrace", "crash_thread_tag", "crash_thread_stack",
                "main_thread_tag", "main_thread_stack"};
        LinkedHashSet<String> nativeKeySet = new LinkedHashSet<>(StatUtils.mapCapacity(12));
        for (int i = 0; i < 12; i++) {
            nativeKeySet.add(nativeKeys[i]);
        }
        nativeCrashKeys = nativeKeySet;
    }

    /**
     * Append a key-value entry to the buffer. When buffer length reaches the
     * limit, it will trigger a log output and reset the buffer.
     * 把一对 key + value 追加到 buffer，如果 buffer 长度达到上限，它会输出一行 log，并且重置 buffer。
     *
     * @param key field name / 字段名
     * @param value field value / 字段值
     */
    public final void logEntry(String key, String value) {
        // A missing value, such as a mandatory key absent from the report, writes nothing at all,
        // not even the key.
        if (key == null || value == null) {
            return;
        }

        buffer.setLength(0);
        // The field name is only written before the first output line
        buffer.append(key).append(": ");

        int i = 0;
        for (char currentChar : value.toCharArray()) {
            // The length check runs before the current character is added, so an output line holds
            // at most 512 characters. A newline flushes the line and is itself dropped.
            if (buffer.length() >= 512 || currentChar == '\n') {
                LogFacade.error(TAG, buffer.toString());
                buffer.setLength(0);
                // For repeated lines, indent with 4 spaces
                // 对于续行，用 4 个空格缩进
                if (i != StringsKt.getLastIndex(value)) {
                    buffer.append("    ");
                }
                // E.g. key "k" and value "ab\ncd": at the newline "k: ab" is logged, then "    "
                // starts the next line, and the final flush logs "    cd".
                if (currentChar != '\n') {
                    buffer.append(currentChar);
                }
            } else {
                buffer.append(currentChar);
            }
            i++;
        }

        // Flushes the tail; skipped when the value ended exactly on an unindented split.
        if (buffer.length() > 0) {
            LogFacade.error(TAG, buffer.toString());
        }
    }

    /**
     * Write a single crash report into the normal error log file breaking
     * the fields into multiple lines.
     * 把单条崩溃报告写入普通错误日志文件，并按行拆分字段内容。
     *
     * @param stat crash report / 崩溃报告
     */
    public final void logReport(CrashStat stat) {
        LogFacade.error(TAG, "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***");
        Map<String, String> params = stat.params;
        // Log mandatory kv by certain order.
        // 按指定顺序输出必须字段
        LinkedHashSet<String> mandatoryKeys = null;
        // Only the exact values "native" and "java" select a mandatory set. Any other or missing
        // type logs all params in the map's iteration order.
        String type = params.get("crash_type");
        if (type != null) {
            switch (type) {
                case "native":
                    mandatoryKeys = nativeCrashKeys;
                    break;
                case "java":
                    mandatoryKeys = javaCrashKeys;
                    break;
                default: // do nothing
            }
        }

        if (mandatoryKeys != null) {
            for (String key : mandatoryKeys) {
                String value = params.get(key);
                logEntry(key, value);
            }
        }

        // Log extra kv
        // 输出剩余字段
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys from the mandatory pass are skipped here whether or not they had a value.
            if (mandatoryKeys != null && mandatoryKeys.contains(key)) {
                // Do not duplicate already logged key
                continue;
            }
            logEntry(key, value);
        }
        LogFacade.error(TAG, "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***");
    }
}
