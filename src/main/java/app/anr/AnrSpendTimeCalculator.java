/*
 * Turns a crash-dump file for an ANR into one flat string map and hands it to the crash statistics
 * callback. The callback only logs and queues an AnrReportTask on a shared executor. The task
 * parses the tombstone, compresses the bulky sections and extracts the main-thread stack and its
 * tags through AnrTraceUtils. It then adds foreground state, plugin data, elapsed time since a
 * reflected base time and CPU load. Null values are dropped before reporting, and at release level
 * the dump file is deleted afterwards.
 */
package app.anr;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.async.AsyncExecutors;
import runtime.ParamChecks;
import app.crash.CrashConfig;
import app.crash.CrashPlugin.CrashPluginAccess;
import app.crash2.AnrData;
import app.crash2.AnrStat;
import apm.core.ApmHub;
import apm.core.ApmModes;
import app.module.AppContext;
import app.trace.StackTraces;
import xcrash.ICrashCallback;
import xcrash.TombstoneParser;
import xcrash.TombstoneManager;

/**
 * xCrash ANR 回调处理与耗时计算
 */

public final class AnrSpendTimeCalculator {
    /**
     * Read by every report task when it finishes; while it or its callback is null, reports are
     * built but never delivered.
     */
    public static CrashConfig crashConfig;

    /**
     * Stateless, so the single INSTANCE can be registered as the callback.
     */
    public static final class AnrCallback implements ICrashCallback {
        public static final AnrCallback INSTANCE = new AnrCallback();

        @Override
        public final void onCrash(String logPath, String emergency) {
            Thread currentThread = Thread.currentThread();
            Looper mainLooper = Looper.getMainLooper();
            ParamChecks.checkParam("Looper.getMainLooper()", mainLooper);
            Thread mainThread = mainLooper.getThread();
            Log.w("XCrashANRManager", "xCrash receive anrCallback callback, path: " + logPath + ", emergency: " + emergency + ", 'isMainThread: " + ParamChecks.isSameThread(currentThread, mainThread));
            // All parsing, compression and reflection happen in the task on
            // AsyncExecutors.executor, so onCrash itself only logs and returns, even when it is
            // invoked on the main thread.
            AnrReportTask reportTask = new AnrReportTask(logPath, emergency);
            AsyncExecutors.executor.execute(reportTask);
        }

        /**
         * Holds the dump path and emergency string for one ANR and builds and delivers its report
         * when run.
         */
        public static final class AnrReportTask implements Runnable {
            final String path;
            final String emergency;

            @Override
            public final void run() {
                // Start of the whole task; the final log measures parsing, enrichment and
                // filtering, but not delivery or deletion.
                long start = SystemClock.elapsedRealtime();
                String logPath = this.path;
                ParamChecks.checkParam("logPath", logPath);
                String emergency = this.emergency;
                HashMap<String, String> resultMap = new HashMap<String, String>();

                try {
                    long parseStart = SystemClock.elapsedRealtime();
                    // An IOException from parsing or from any gzipBase64 call jumps to the catch
                    // below, but whatever was put into resultMap before it is still filtered and
                    // reported.
                    Map<?, ?> tombstone = TombstoneParser.parse(logPath, emergency);

                    //Compress the large sections
                    String otherThreads = (String) tombstone.get("other threads");
                    // gzipBase64 returns null for a missing or empty section, and such entries are
                    // dropped by the null filter further down.
                    resultMap.put("other threads", AnrTraceUtils.gzipBase64(otherThreads));
                    String logcat = (String) tombstone.get("logcat");
                    resultMap.put("logcat", AnrTraceUtils.gzipBase64(logcat));
                    String memoryInfo = (String) tombstone.get("memory info");
                    resultMap.put("memory info", AnrTraceUtils.gzipBase64(memoryInfo));

                    //Various information
                    resultMap.put("pname", (String) tombstone.get("pname"));
                    resultMap.put("ABI", (String) tombstone.get("ABI"));
                    resultMap.put("Brand", (String) tombstone.get("Brand"));
                    resultMap.put("Dump From", (String) tombstone.get("Dump From"));
                    resultMap.put("Manufacturer", (String) tombstone.get("Manufacturer"));
                    resultMap.put("Model", (String) tombstone.get("Model"));
                    resultMap.put("ABI list", (String) tombstone.get("ABI list"));
                    resultMap.put("Rooted", (String) tombstone.get("Rooted"));
                    resultMap.put("API level", (String) tombstone.get("API level"));
                    resultMap.put("pinfo_process", (String) tombstone.get("pinfo_process"));
                    resultMap.put("pinfo_short_msg", (String) tombstone.get("pinfo_short_msg"));
                    String longMsg = (String) tombstone.get("pinfo_long_msg");
                    resultMap.put("pinfo_long_msg", AnrTraceUtils.gzipBase64(longMsg));
                    resultMap.put("pinfo_tag", (String) tombstone.get("pinfo_tag"));
                    resultMap.put("pinfo_try_count", (String) tombstone.get("pinfo_try_count"));
                    resultMap.put("Start time", (String) tombstone.get("Start time"));
                    resultMap.put("Crash time", (String) tombstone.get("Crash time"));
                    resultMap.put("Spend time", (String) tombstone.get("Spend time"));
                    // Covers only parsing and compressing the tombstone, not the trace and CPU
                    // work that follows.
                    resultMap.put("_cost", String.valueOf(SystemClock.elapsedRealtime() - parseStart));

                    //get trace info
                    AnrTraceUtils.ThreadTrace trace = AnrTraceUtils.parseThreadTrace(otherThreads == null ? "" : otherThreads);
                    // These four values come only from the main-thread block of the other-threads
                    // section; with no such section an empty string is parsed and every field ends
                    // up empty.
                    resultMap.put("thread_state", trace.threadState);
                    resultMap.put("java_tag", trace.javaTag);
                    resultMap.put("native_tag", trace.nativeTag);
                    resultMap.put("anr_stack", trace.anrStack);

                    //get current main thread
                    if (TextUtils.isEmpty(trace.anrStack)) {
                        // Fallback when no main-thread block was found: the live main-thread stack
                        // is taken now, at report time rather than at dump time, so it can differ
                        // from the stack that blocked; reget_stack marks this case and native_tag
                        // keeps its parsed value.
                        Looper mainLooper = Looper.getMainLooper();
                        ParamChecks.checkParam("Looper.getMainLooper()", mainLooper);
                        Thread mainThread = mainLooper.getThread();
                        ParamChecks.checkParam("Looper.getMainLooper().thread", mainThread);
                        StackTraceElement[] mainStack = mainThread.getStackTrace();
                        resultMap.put("thread_state", mainThread.getState().name());
                        resultMap.put("anr_stack", StackTraces.buildStackString(mainStack));
                        resultMap.put("java_tag", StackTraces.buildCallKey(mainStack));
                        resultMap.put("reget_stack", String.valueOf(true));
                    }

                    //Foreground/background state and the current page
                    resultMap.put("activities", AppContext.activityNames.toString());
                    // Read when the task runs, so this state and the page below may already differ
                    // from those at the moment of the ANR.
                    resultMap.put("is_bg", String.valueOf(AppContext.isBackground));
                    Activity activity = AppContext.currentActivity();
                    String blockPage = activity == null ? "" : activity.getClass().getSimpleName();
                    resultMap.put("block_page", blockPage);

                    // get plugin data
                    String pluginData;
                    try {
                        // The collector class is reached by reflection; any failure, including the
                        // class or method not being present, is logged and recorded as "ref
                        // failed" rather than aborting the report.
                        Class<?> collectClass = Class.forName("sg.bigo.apm.plugins.anr.AnrReportCollect");
                        Method getMethod = collectClass.getDeclaredMethod("getReportData");
                        getMethod.setAccessible(true);
                        pluginData = String.valueOf(getMethod.invoke(null));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pluginData = "ref failed";
                    }
                    resultMap.put("anr_plugin_data", pluginData);


                    //计算真实耗时
                    String crashTime = resultMap.get("Crash time");
                    // Crash time is absent when the tombstone has no such field, and then no
                    // real_spend_time entry is added.
                    if (crashTime != null) {
                        resultMap.put("real_spend_time", computeRealSpendTime(crashTime));
                    }

                    //CPU负载
                    AnrTraceUtils.CpuLoadInfo cpuLoadInfo = AnrTraceUtils.parseCpuLoad(longMsg);
                    // The raw long message is parsed here, not its compressed form; if it is null,
                    // parseCpuLoad catches the resulting exception and returns defaults, so the
                    // CPU keys still appear with false or zero values.
                    resultMap.putAll(cpuLoadInfo.toMap());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Keeps only non-null values, for example null sections from gzipBase64 or the
                // null load and usage lines in the CPU map; order follows HashMap iteration, not
                // insertion order.
                LinkedHashMap<String, String> anrData = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != null) {
                        anrData.put(key, value);
                    }
                }
                long cost = SystemClock.elapsedRealtime() - start;
                Log.d("XCrashANRManager", "xCrash analyzeANRFile cost time: " + cost);

                // The same AnrData object goes both to the statistic callback and, wrapped in
                // AnrStat, to the exception post.
                AnrData data = new AnrData(anrData);
                // The statistic is sent and posted only when crashConfig and its callback are both set.
                if (crashConfig != null) {
                    if (crashConfig.callback != null) {
                        crashConfig.callback.onStatistic(data);
                        CrashPluginAccess.postException(new AnrStat(data));
                    }
                }

                // At any other level the dump file stays on disk after reporting.
                ApmHub hub = ApmHub.getInstance();
                boolean isRelease = false;
                // The tombstone is deleted only at release level.
                if (hub.config.level == ApmModes.RELEASE.level) {
                    isRelease = true;
                }
                if (isRelease) {
                    TombstoneManager.deleteTombstone(new File(logPath));
                }
            }

            public AnrReportTask(String path, String emergency) {
                super();
                this.path = path;
                this.emergency = emergency;
            }
        }

    }

    /**
     * @param crashTime
     * @return 真实耗时（秒）
     */
    public static String computeRealSpendTime(String crashTime) {
        // Parses the dump's crash time and subtracts a base time read by reflection from the
        // collector class, giving whole seconds as a string; a parse error, a missing class or
        // field, or any other exception gives "ref failed".
        try {
            // The pattern expects millisecond precision and a numeric zone offset; a crash time
            // that does not match makes parse throw and ends in "ref failed".
            SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            Date result = timeFormatter.parse(crashTime);
            ParamChecks.checkParam("timeFormatter.parse(crashTime)", result);
            long crashTimeInMillis = result.getTime();
            Class<?> collectClass = Class.forName("sg.bigo.apm.plugins.anr.AnrReportCollect");
            Field field = collectClass.getDeclaredField("attachBaseTime");
            field.setAccessible(true);
            long attachBaseTime = field.getLong(null);
            // Integer division truncates: crash time 1,000,000 ms and base 940,500 ms give 59,500
            // ms, reported as 59.
            long realSpendTime = (crashTimeInMillis - attachBaseTime) / 1000;
            Log.i("XCrashANRManager", "realSpendTime: " + realSpendTime + ", crashTime: " + crashTimeInMillis + ", attachBaseTime: " + attachBaseTime);
            return String.valueOf(realSpendTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so "ref failed" is the same marker the task uses when
        // plugin data cannot be read.
        return "ref failed";
    }
}
