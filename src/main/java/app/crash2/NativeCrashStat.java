/*
 * Turns a parsed native crash tombstone, held as a map of field name to text, into the flat
 * key/value report that the crash pipeline sends. Each derived value (backtrace, thread id, thread
 * name, Java stack, tags and MD5) is a kotlin Lazy, so it is computed on first read and then
 * reused. fillFields drives most of those reads. It first copies a filtered and sometimes gzipped
 * subset of the raw fields, then adds fixed and derived keys on top. CrashStatFactory builds
 * instances from a tombstone path and falls back to an empty map when parsing fails.
 */
package app.crash2;

import android.os.Looper;
import android.text.TextUtils;

import app.util.ProcessNameProvider;
import app.util.LogFileUtils;
import app.module.AppContext;

import app.lorridex.NativeLibResolver;
import app.lorridex.StackTraceFormatter;

import app.httpstat.StatUtils;

import apm.core.ApmHub;

import app.crash.CrashPlugin;

import app.anr.AnrTraceUtils;

import app.log.GlobalLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import xcrash.TombstoneParser;

/**
 * Native-crash form of CrashInfoBase; it always reports itself as an uncaught crash, and its crash
 * tag is the native backtrace tag.
 */
public final class NativeCrashStat extends CrashInfoBase {
    /**
     * Tombstone fields as parsed, keyed by names such as "backtrace", "tid", "tname" and "java
     * stacktrace"; every Lazy below reads from this map.
     */
    public final Map<String, String> rawFields;

    public final Lazy backtrace;
    public final Lazy nativeTag;
    public final Lazy nativeMd5;
    public final Lazy crashLib;
    public final Lazy crashLib1;
    public final Lazy tid;
    public final Lazy crashThreadName;
    public final Lazy javaStackTrace;
    public final Lazy javaStackTag;

    /**
     * When set to true, fillFields copies every raw field, not just the listed or configured keys;
     * the gzip rules still apply.
     */
    public boolean includeAll;
    /**
     * Captured once in the constructor from this process's main thread at construction time; it
     * stays an empty string if capture throws.
     */
    public final String mainThreadStack;
    public final String mainThreadTag;
    /**
     * Raw field names that fillFields always copies when the APM level is not 4.
     */
    public static final HashSet<String> includedKeys;
    /**
     * Field names whose values fillFields always gzips and Base64-encodes. "logcat", "memory info"
     * and "memory map" are not in includedKeys, so they are copied only through extraKeys or
     * includeAll.
     */
    public static final HashSet<String> gzipKeys;

    public NativeCrashStat(Map fields) {
        this.rawFields = fields;
        // the signal and abort message values are built lazily but never kept
        LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String value = rawFields.get("signal");
                if (value != null) {
                    Integer intOrNull = StringsKt.toIntOrNull(value);
                    if (intOrNull != null) {
                        return intOrNull;
                    }
                }
                return 0;
            }
        });

        LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return rawFields.get("Abort message");
            }
        });
        // A missing "backtrace" becomes an empty string, so nativeTag, crashLib and crashLib1
        // never receive null from getBacktrace.
        this.backtrace = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String backtrace = rawFields.get("backtrace");
                if (backtrace == null) {
                    return "";
                }
                return backtrace;
            }
        });

        this.nativeTag = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String backtrace = getBacktrace();
                // The builder is a static taken from NativeLibResolver and is also used by
                // javaStackTag; each user clears it with setLength(0) first and returns a toString
                // copy.
                StringBuilder tagBuilder = NativeLibResolver.tagBuilder;
                try {
                    if (TextUtils.isEmpty(backtrace)) {
                        return "";
                    }
                    tagBuilder.setLength(0);
                    String[] lines = backtrace.split("\n");
                    if (lines.length > 0) {
                        int len = lines.length;
                        int count = 0;
                        // the tag is built from the first 10 backtrace lines
                        for (int idx = 0; idx < len; idx++) {
                            String line = lines[idx];
                            if (count >= 10) {
                                break;
                            }
                            count++;
                            // Each kept line is passed through formatFrames and the results are
                            // joined with no separator; any exception while building the tag
                            // yields "".
                            tagBuilder.append(NativeLibResolver.formatFrames(line));
                        }
                    }
                    return tagBuilder.toString();
                } catch (Exception e) {
                    return "";
                }
            }
        });
        // Reading this forces nativeTag, so the MD5 is always taken over the same 10-line tag that
        // is reported as native_tag.
        this.nativeMd5 = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return LogFileUtils.md5((String) nativeTag.getValue());
            }
        });

        this.crashLib = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return NativeLibResolver.pickNativeLib(true, getBacktrace());
            }
        });
        this.crashLib1 = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return NativeLibResolver.pickNativeLib(false, getBacktrace());
            }
        });
        // A missing or non-numeric "tid" gives -1; for example "abc" becomes -1 and "1234" becomes
        // 1234.
        this.tid = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String value = rawFields.get("tid");
                if (value != null) {
                    Integer intOrNull = StringsKt.toIntOrNull(value);
                    if (intOrNull != null) {
                        return intOrNull;
                    }
                }
                return -1;
            }
        });

        // Surrounding whitespace is trimmed, and a missing "tname" gives "unknown"; the same value
        // is reported as both crash_thread_name and format_thread_name.
        this.crashThreadName = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String value = rawFields.get("tname");
                if (value != null) {
                    String trimmed = StringsKt.trim((CharSequence) value).toString();
                    if (trimmed != null) {
                        return trimmed;
                    }
                }
                return "unknown";
            }
        });

        this.javaStackTrace = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String value = rawFields.get("java stacktrace");
                return value == null ? "" : value;
            }
        });
        this.javaStackTag = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                String javaStackTrace = getJavaStackTrace();
                String[] lines;
                try {
                    // A stack that is empty or says "no managed stack frames" gives an empty tag.
                    // fillFields only reads this tag when the raw stack is non-empty.
                    if (TextUtils.isEmpty(javaStackTrace) || javaStackTrace.contains("no managed stack frames")) {
                        return "";
                    }
                    lines = javaStackTrace.split("\n");
                    if (lines.length == 0) {
                        return "";
                    }
                } catch (Exception e) {
                    return "";
                }
                StringBuilder tagBuilder = NativeLibResolver.tagBuilder;
                try {
                    tagBuilder.setLength(0);
                    int len = lines.length;
                    int count = 0;
                    // the tag is the simple class names of the first 4 frames
                    for (int idx = 0; idx < len; idx++) {
                        String line = lines[idx];
                        if (count >= 4) {
                            break;
                        }
                        count++;
                        String className = "unknown";
                        if (!TextUtils.isEmpty(line)) {
                            // Each frame keeps the text after the last dot before the first "(".
                            // For example, "at a.b.C.run(C.java:5)" gives "run", so a four-frame
                            // tag reads like "run$call$...$". An empty line contributes
                            // "unknown$".
                            String[] lineSplit = line.split("\\(");
                            if (lineSplit.length != 0) {
                                String frame = lineSplit[0];
                                className = frame.substring(frame.lastIndexOf(".") + 1);
                            }
                        }
                        tagBuilder.append(className).append("$");
                    }
                    return tagBuilder.toString();
                } catch (Exception e) {
                    return "";
                }
            }
        });

        String content = "";
        String tag = "";
        try {
            // Any Throwable during capture leaves both main-thread values as "", so building the
            // object never fails here.
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            StackTraceElement[] stackTrace = mainThread.getStackTrace();
            content = StackTraceFormatter.formatStackTrace(stackTrace);
            tag = StackTraceFormatter.buildStackHash(stackTrace);
        } catch (Throwable t) {
            if (!AppContext.isDebug) {
                t.printStackTrace();
            }
        }
        this.mainThreadStack = content;
        this.mainThreadTag = tag;
        // The tombstone's own logcat, so the common info does not read logcat again.
        this.info.logcat = rawFields.get("logcat");
    }

    @Override
    public String getCrashTag() {
        return (String) nativeTag.getValue();
    }

    @Override
    public boolean isCatchedException() {
        return false;
    }

    public final String getBacktrace() {
        return (String) backtrace.getValue();
    }

    public final String getCrashThreadName() {
        return (String) crashThreadName.getValue();
    }

    public final String getJavaStackTrace() {
        return (String) javaStackTrace.getValue();
    }

    @Override
    public void fillFields(LinkedHashMap params) {
        // At level 4 every raw field is copied as is, with no key filter and no gzip.
        if (ApmHub.getInstance().config.level == 4) {
            params.putAll(rawFields);
        } else {
            // Keys from the native crash config extend the built-in includedKeys list.
            String[] extraKeys = CrashPlugin.CrashPluginAccess.requireInstance().config.nativeConfig.extraKeys;
            for (Map.Entry entry : rawFields.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (includedKeys.contains(key) || ArraysKt.contains(extraKeys, key) || includeAll) {
                    // A listed gzip key is always compressed, and any other value longer than
                    // 20000 characters is compressed too, except "backtrace". For example, a
                    // 25000-character "registers" value is sent gzipped and Base64-encoded, while
                    // a 25000-character backtrace is sent as plain text. Every copied value must
                    // be non-null because length() is called on it. An IOException from
                    // compression is rethrown unchecked and aborts fillFields.
                    if (gzipKeys.contains(key) || (value.length() > 20000 && !Objects.equals(key, "backtrace"))) {
                        try {
                            value = AnrTraceUtils.gzipBase64(value);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                    params.put(key, value);
                }
            }
        }
        // These puts come after the raw copy, so they replace any raw field of the same name. The
        // same holds later for "backtrace", where the "" fallback replaces the raw value, and for
        // "tid".
        params.put("crash_type", "native");
        params.put("crash_thread_name", getCrashThreadName());
        params.put("crash_report_first", "true");
        params.put("is_catched_exception", "false");
        params.put("main_thread_stack", mainThreadStack);
        params.put("main_thread_tag", mainThreadTag);

        String javaTrace = getJavaStackTrace();
        // With a Java stack from the tombstone, that text and its tag are sent. Without one, the
        // live stack of a thread matched by name in this process is used instead.
        if (javaTrace != null && javaTrace.length() > 0) {
            params.put("crash_thread_stack", getJavaStackTrace());
            String stackTag = (String) javaStackTag.getValue();
            params.put("crash_thread_tag", stackTag);
        } else {
            String threadName = getCrashThreadName();
            StackTraceElement[] stack = null;
            Thread thread = null;
            if (threadName != null && !TextUtils.isEmpty(threadName)) {
                // A recorded thread name equal to the process name selects the main looper's
                // thread.
                if (Objects.equals(threadName, ProcessNameProvider.getProcessName())) {
                    thread = Looper.getMainLooper().getThread();
                } else {
                    ThreadGroup group = Thread.currentThread().getThreadGroup();
                    if (group != null) {
                        // climb to the root group so that all threads are enumerated
                        while (true) {
                            ThreadGroup parent = group.getParent();
                            if (parent == null) {
                                break;
                            }
                            group = parent;
                        }
                        int activeCount = group.activeCount();
                        // The array is sized at 1.5 times activeCount, for example 15 slots for 10
                        // active threads, because enumerate drops any threads that do not fit.
                        Thread[] threads = new Thread[activeCount / 2 + activeCount];
                        int count = group.enumerate(threads, true);
                        int i = 0;
                        while (true) {
                            if (i >= count) {
                                thread = null;
                                break;
                            }
                            thread = threads[i];
                            String name = thread != null ? thread.getName() : null;
                            // The match is a case-sensitive prefix match, and the first thread
                            // found wins. For example, a recorded "Worker-1" also matches a live
                            // "Worker-12" if that thread is enumerated first.
                            if (name != null && StringsKt.startsWith(name, threadName, false)) {
                                break;
                            }
                            i++;
                        }
                    }
                }
            }
            if (thread != null) {
                stack = thread.getStackTrace();
            }
            // When no thread matched, stack stays null and is passed to the formatter as null.
            String formattedStack = StackTraceFormatter.formatStackTrace(stack);
            params.put("crash_thread_stack", formattedStack);
            String stackHash = StackTraceFormatter.buildStackHash(stack);
            params.put("crash_thread_tag", stackHash);
        }

        // The remaining derived values are read here, which evaluates any Lazy not yet computed.
        String backtrace = getBacktrace();
        params.put("backtrace", backtrace);
        String crashLib = (String) this.crashLib.getValue();
        params.put("crash_lib", crashLib);
        String crashLib1 = (String) this.crashLib1.getValue();
        params.put("crash_lib1", crashLib1);
        String nativeTag = (String) this.nativeTag.getValue();
        params.put("native_tag", nativeTag);
        String nativeMd5 = (String) this.nativeMd5.getValue();
        params.put("native_md5", nativeMd5);
        // tid is sent as decimal text, so a missing tid appears as "-1".
        int tidInt = ((Number) tid.getValue()).intValue();
        params.put("tid", String.valueOf(tidInt));
        String formatThreadName = getCrashThreadName();
        params.put("format_thread_name", formatThreadName);
    }

    static {
        String[] gzipKeysArray;
        String[] includedKeysArray = {
            "Abort message"
            ,"pname"
            ,"tname"
            ,"signal"
            ,"code"
            ,"Crash type"
            ,"java stacktrace"
            ,"backtrace"
            ,"tid"
            ,"Rooted"
            ,"stack"
            ,"build id"
            ,"other threads"
            ,"open files"
            ,"registers"
            ,"fault addr"
        };

        int size = includedKeysArray.length;
        HashSet included = new HashSet(StatUtils.mapCapacity(size));
        for (int i = 0; i < size; i++) {
            included.add(includedKeysArray[i]);
        }
        includedKeys = included;

        // The same build pattern as includedKeys, applied to the keys whose values are always
        // compressed.
        gzipKeysArray = new String[]{"stack", "other threads", "open files", "logcat", "memory info", "memory map"};
        size = gzipKeysArray.length;
        HashSet gzipped = new HashSet(StatUtils.mapCapacity(size));
        for (int i = 0; i < size; i++) {
            gzipped.add(gzipKeysArray[i]);
        }
        gzipKeys = gzipped;
    }

    public static final class CrashStatFactory {
        /**
         * Always returns a NativeCrashStat. When parsing or construction throws, the error is
         * logged and an empty-field stat is returned, whose backtrace is "", tid -1 and thread
         * name "unknown".
         */
        public static NativeCrashStat createFromTombstone(String tombstonePath, String emergency) {
            NativeCrashStat stat;
            try {
                Map map = TombstoneParser.parse(tombstonePath, emergency);
                // fillFields calls length() on each copied value, so null values must be absent
                // from the map before construction.
                StatUtils.removeNullEntries(map);
                stat = new NativeCrashStat(map);
            } catch (Throwable t) {
                GlobalLogger.error("CrashReport", "create NativeCrashStat from tombstone file failed: " + t.getMessage(), t);
                stat = new NativeCrashStat(new HashMap());
            }
            return stat;
        }
    }
}
