/*
 * Runs the shared crash reporting pipeline: handleCrash enforces daily report quotas, records
 * per-tag counts, invokes the configured crash callback, gathers details on a background executor,
 * then posts a CrashStat and persists its params. Subclasses supply collectSpecificInfo, which
 * CollectInfoTask runs before collectCommonInfo fills device, memory, library and logcat data into
 * crash.info. Quota state lives in CrashTags.reportedTags and in the preference keys
 * crash_reported_tags and last_crash_report_time, so counting, storing and the final timestamp
 * write must keep their order. Each stage catches its own failures, so later stages still run.
 */
package app.crash3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import app.async.AsyncExecutors;
import app.module.AppContext;
import app.util.CalendarUtils;
import app.crash.CrashConfig;
import app.crash.CrashPlugin;
import app.crash2.CrashDetails;
import app.crash2.CrashInfoBase;
import app.crash2.CrashStat;
import app.crash2.JavaCrashInfo;
import app.crash2.MemInfo;
import app.crash2.NativeCrashStat;
import app.crash2.ProcessMemoryInfo;
import app.crash2.RuntimeMemoryInfo;
import app.lorridex.CrashReportLogger;
import app.lorridex.CrashStatisStore;
import app.lorridex.LibNameCollector;
import app.lorridex.LogcatReader;
import app.lorridex.MemorySumFunction;
import app.lorridex.StackTraceFormatter;
import app.httpstat.StatUtils;
import app.log.GlobalLogger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// ============================================================
// 抽象崩溃上报器
// 通用信息的收集在其内，个性信息由子类实现
// ============================================================
public abstract class AbstractCrashReporter<Crash extends CrashInfoBase> {
    private static final String TAG = "CrashReport";

    /**
     * Set by UncaughtCrashHandler for the whole time an uncaught exception is being handled, and
     * cleared after the previous handler runs.
     */
    public final AtomicBoolean handlingCrash;
    public final CrashPlugin plugin;
    /**
     * Gson instance used only to turn the final params map into the JSON saved by
     * CrashStatisStore.saveStatisMsg.
     */
    public final Gson serializer;

    /** One builder per thread for the library listings. */
    private static final ThreadLocal<StringBuilder> localBuilders = new ThreadLocal<>();

    public AbstractCrashReporter(CrashPlugin plugin) {
        this.plugin = plugin;
        this.handlingCrash = new AtomicBoolean(false);
        this.serializer = new GsonBuilder().create();
    }

    /**
     * Entry point for every crash, caught or uncaught. It runs the quota check, count storage,
     * callback, info collection and upload in that fixed order, and returns after the trailing 500
     * ms pause.
     */
    public final void handleCrash(Crash crash) {
        GlobalLogger.error(TAG, "handle " + (crash instanceof JavaCrashInfo ? "JavaCrash" : "NativeCrash"));

        // Stays true unless a limit is hit; an exception during the check leaves it true, so the
        // crash is still reported.
        boolean checked = true;
        try {
            /**
             * 每日上报次数达到上限进行拦截：
             *
             * 同类(catched/uncatched)标签的上报总数不能超过20次
             * 单个tag(如 java/native, java_catched/native_catched)的上报次数不能超过5次
             */
            CrashPlugin crashPlugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
            // The whole quota check is skipped, and the crash is allowed, when there is no plugin
            // instance, no config or no config.extras.
            if (crashPlugin != null) {
                CrashConfig config = crashPlugin.config;
                if (config != null && config.extras != null) {
                    String tag = CrashTags.crashTag(crash);
                    // Loads the counts from preferences once per process; parseTags yields an
                    // empty map for an empty or malformed string.
                    if (CrashTags.reportedTags == null) {
                        String json = CrashStatisStore.getPrefs().getString("crash_reported_tags", "");
                        CrashTags.reportedTags = CrashTags.parseTags(json);
                    }

                    // 与上次上报不在同一天时重新计数
                    long now = System.currentTimeMillis();
                    long lastReportTime = CrashStatisStore.getPrefs().getLong("last_crash_report_time", 0L);
                    Calendar nowCalendar = Calendar.getInstance();
                    nowCalendar.setTimeInMillis(now);
                    Calendar lastCalendar = Calendar.getInstance();
                    lastCalendar.setTimeInMillis(lastReportTime);
                    // last_crash_report_time defaults to 0, the epoch, so a first-ever report also
                    // resets the map; the timestamp itself is written only at the end of
                    // handleCrash.
                    if (!CalendarUtils.isSameDay(nowCalendar, lastCalendar)) {
                        CrashTags.reportedTags = new LinkedHashMap<>();
                    }

                    // 统计同类标签的上报总数
                    Set<Map.Entry<String, Integer>> entries = CrashTags.reportedTags.entrySet();
                    // Keeps only the entries of the same kind as this crash, caught or uncaught,
                    // and sums their counts. Example: the map {java=3, native=4, java_catched=6}
                    // and an uncaught java crash give a total of 7.
                    Sequence sameKindTags = SequencesKt.filter(CollectionsKt.asSequence(entries), new CatchedTagPredicate(crash));
                    Iterator iterator = sameKindTags.iterator();
                    int total = 0;
                    while (iterator.hasNext()) {
                        total += ((Number) ((Map.Entry) iterator.next()).getValue()).intValue();
                    }

                    String message = null;
                    // The total limit is checked first, and the per-tag limit of 5 only when the
                    // kind total is under 20. In the example, total 7 passes and java=3 passes, so
                    // the crash is reported.
                    if (total >= 20) {
                        message = "crash total report counts exceed limit: " + 20;
                    } else {
                        Integer count = CrashTags.reportedTags.get(tag);
                        if ((count == null ? 0 : count) >= 5) {
                            message = "crash(" + tag + ") report counts exceed limit: 5";
                        }
                    }

                    if (message != null) {
                        GlobalLogger.error(TAG, message);
                        checked = false;
                    }
                }
            }
        } catch (Throwable t) {
            if (!AppContext.isDebug) {
                t.printStackTrace();
            }
        }

        // 超出限制不上报
        if (!checked) {
            // A blocked crash still flushes exit info but gets no count increment, callback,
            // collection or upload.
            StatUtils.flushCrashExitInfo(crash);
            return;
        }

        // 存储上报标签及次数
        try {
            // Runs even when the quota check was skipped, but only if the map was loaded earlier.
            // It increments this tag, so java=3 becomes java=4, and writes the whole map back
            // synchronously with commit.
            if (CrashTags.reportedTags != null) {
                String tag = CrashTags.crashTag(crash);
                LinkedHashMap<String, Integer> tags = CrashTags.reportedTags;
                Integer count = tags.get(tag);
                tags.put(tag, (count == null ? 0 : count) + 1);
                String json = new JSONObject(CrashTags.reportedTags).toString();
                CrashStatisStore.getPrefs().edit().putString("crash_reported_tags", json != null ? json : "").commit();
            }
        } catch (Throwable t) {
            if (!AppContext.isDebug) {
                t.printStackTrace();
            }
        }

        // crash回调
        try {
            // The callback fires only for uncaught crashes. JavaCrashInfo goes to onCrashReport
            // and NativeCrashStat goes to onNativeEvent; any other subclass goes to neither.
            if (!crash.isCatchedException()) {
                if (crash instanceof JavaCrashInfo) {
                    plugin.config.callback.onCrashReport((JavaCrashInfo) crash);

                } else if (crash instanceof NativeCrashStat) {
                    plugin.config.callback.onNativeEvent((NativeCrashStat) crash);
                }
            }

            GlobalLogger.error(TAG, "crash callback finished");

        } catch (Throwable t) {
            // Step 1 marks a callback failure; recordError stores its message and stack under keys
            // ending in 1.
            recordError(this, crash, 1, t);
        }

        // 收集崩溃信息
        try {
            // CollectInfoTask counts the latch down in a finally block, so this wait ends when
            // collection finishes or fails, or after 3 seconds at most.
            CountDownLatch latch = new CountDownLatch(1);
            CollectInfoTask task = new CollectInfoTask(AbstractCrashReporter.this, crash, latch);

            AsyncExecutors.executor.execute(task);

            try {
                // The await result is ignored. On timeout, reporting continues with whatever
                // fields were filled so far, while the task keeps running on the executor.
                latch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                GlobalLogger.error(TAG, "collectCommonInfo interrupted", e);
            }

            GlobalLogger.error(TAG, "collectCrashInfo finished");

        } catch (Throwable t) {
            // Step 2 marks a failure to start collection or to wait for it.
            recordError(this, crash, 2, t);
        }

        final Map<String, String> crashFields;
        final CrashStat crashStat;

        // Params are read only after collection, so they include whatever collectSpecificInfo and
        // collectCommonInfo filled within the wait.
        crashFields = crash.getParams();
        crashStat = new CrashStat(crashFields);
        final Map<String, String> params = crashStat.params;

        try {
            GlobalLogger.info(TAG, "report statistics event starting");

            // If posting or logging throws, the exception leaves handleCrash only after the
            // finally block has still persisted the params and the timestamp.
            CrashPlugin.CrashPluginAccess.postException(crashStat);

            new CrashReportLogger().logReport(crashStat);

        } finally {
            // ------------------------------------------------------------
            params.remove("crash_report_first");

            // ------------------------------------------------------------
            String json = serializer.toJson(params);
            // The params are saved as JSON without the crash_report_first key, which is removed
            // just before serialization.
            CrashStatisStore.saveStatisMsg(json);

            // --------------------------------------------------------
            final long time = System.currentTimeMillis();
            // This timestamp drives the same-day reset at the next report; commit writes it
            // synchronously.
            CrashStatisStore.getPrefs().edit().putLong("last_crash_report_time", time).commit();

            // Exit info is flushed on this path as well as on the blocked path.
            StatUtils.flushCrashExitInfo(crash);

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // sneakyThrow rethrows the InterruptedException unchanged as an unchecked throw,
                // so handleCrash need not declare it.
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * 收集个性的信息
     */
    public abstract void collectSpecificInfo(Crash crash) throws IOException;

    /**
     * Records a failed stage in crash.info as the custom fields report_error_msg<step> and
     * report_error_stack<step>; the reporter argument is not read. Any failure here is swallowed
     * so that it cannot break the calling stage.
     */
    public static final void recordError(AbstractCrashReporter<?> reporter,
                                         CrashInfoBase crash, int step, Throwable t) {
        try {
            CrashDetails crashDetails = crash.info;
            crashDetails.addCustom("report_error_msg" + step, t.getMessage());
            crashDetails.addCustom("report_error_stack" + step,
                    StackTraceFormatter.formatStackTrace(t.getStackTrace()));

        } catch (Throwable failure) {
            if (!AppContext.isDebug) {
                failure.printStackTrace();
            }
        }
    }

    // 收集崩溃通用信息
    public static final void collectCommonInfo(AbstractCrashReporter<?> reporter,
                                               CrashInfoBase crash) {
        // ------------------------------------------------------------
        // 崩溃时间
        CrashDetails info = crash.info;
        // Fills crash.info with data common to all crash types. CollectInfoTask calls it after
        // collectSpecificInfo, so fields set there, such as logcat, are kept. The time stored here
        // is when collection runs on the executor thread.
        info.crashTime = new Date();

        // ------------------------------------------------------------
        // 距会话开始的时间
        long runMs = SystemClock.elapsedRealtime() - reporter.plugin.config.sessionTime;
        // bootOffset is elapsedRealtime minus config.sessionTime, so sessionTime must come from
        // the same clock; for example, 70000 minus 10000 gives 60000 ms.
        info.bootOffset = runMs;

        // ------------------------------------------------------------
        // 是否后台
        info.isBg = AppContext.isBackground;

        // ------------------------------------------------------------
        // 当前页面
        Activity activity = AppContext.currentActivity();
        info.curActivity = activity != null ? activity.getClass().getName() : null;

        // ------------------------------------------------------------
        ActivityManager am = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Activity count, process memory and system memory are filled only when an ActivityManager
        // is available; otherwise those fields keep their prior values.
        if (null != am) {
            // ------------------------------------------------------------
            // activity数量
            int activityNum = -1;
            try {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);

                if (tasks != null) {
                    // 取第一个任务
                    int idx = tasks.size() - 1;
                    // With a non-empty list, the first entry's numActivities is used; a null or
                    // empty list, or a thrown error, leaves -1.
                    ActivityManager.RunningTaskInfo taskInfo = (idx >= 0) ? tasks.get(0) : null;

                    activityNum = (taskInfo != null) ? taskInfo.numActivities : -1;
                }

            } catch (Throwable t) {
                if (!AppContext.isDebug) {
                    t.printStackTrace();
                }
            }

            info.activityCount = activityNum;

            // ------------------------------------------------------------
            // 内存信息
            ProcessMemoryInfo memPss = null;
            try {
                Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                // Only this pid is queried and the last array element is used; a null or empty
                // result leaves memPss null.
                Debug.MemoryInfo memInfo = null != memInfos && (0 != memInfos.length) ? memInfos[memInfos.length - 1] : null;

                if (memInfo != null) {
                    // From Android 6.0, the graphics figure comes from the summary.graphics stat,
                    // parsed as an int and 0 when absent or not numeric; the three breakdown slots
                    // stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android 6.0及以上直接读取图形内存统计
                        int totalPss = memInfo.getTotalPss();
                        int dalvikPss = memInfo.dalvikPss;
                        int nativePss = memInfo.nativePss;
                        int otherPss = memInfo.otherPss;
                        String graphicsStat = memInfo.getMemoryStat("summary.graphics");

                        Integer graphicsValue;
                        int graphicsPss = null != graphicsStat && (graphicsValue = StringsKt.toIntOrNull(graphicsStat)) != null
                                ? graphicsValue : 0;

                        memPss = new ProcessMemoryInfo(
                                totalPss, dalvikPss, nativePss, graphicsPss, otherPss,
                                null, null, null);

                    } else {
                        // 低版本通过反射读取other项的私有内存
                        int glDevPss = 0;
                        int gfxPss = 0;
                        int glPss = 0;
                        try {
                            Class<?> memInfoClass = memInfo.getClass();
                            Method privateCleanMethod = memInfoClass.getDeclaredMethod("getOtherPrivateClean", int.class);
                            privateCleanMethod.setAccessible(true);

                            Method privateDirtyMethod = memInfoClass.getDeclaredMethod("getOtherPrivateDirty", int.class);
                            privateDirtyMethod.setAccessible(true);

                            // The values memFn returns for indices 4, 14 and 15 become the three
                            // breakdown fields, and their sum becomes the graphics figure. If
                            // reflection fails, all three stay 0 while the other totals are still
                            // read.
                            MemorySumFunction memFn = new MemorySumFunction(privateCleanMethod, memInfo, privateDirtyMethod);
                            glDevPss = ((Number) memFn.invoke(4)).intValue();
                            gfxPss = ((Number) memFn.invoke(14)).intValue();
                            glPss = ((Number) memFn.invoke(15)).intValue();

                        } catch (Throwable ignore) {
                        }

                        int totalPss = memInfo.getTotalPss();
                        int dalvikPss = memInfo.dalvikPss;
                        int nativePss = memInfo.nativePss;
                        int otherPss = memInfo.otherPss;

                        memPss = new ProcessMemoryInfo(
                                totalPss, dalvikPss, nativePss, glDevPss + gfxPss + glPss, otherPss,
                                glDevPss, gfxPss, glPss);
                    }

                } else {
                    memPss = null;
                }

            } catch (Throwable t) {
                if (!AppContext.isDebug) {
                    t.printStackTrace();
                }
            }

            // memPss is assigned last inside the try, so any exception above leaves it null rather
            // than partly filled.
            info.memPss = memPss;

            // ------------------------------------------------------------
            MemInfo systemMemory = null;
            try {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                // System-wide totals and the low-memory flag; the value stays null if the query
                // throws.
                systemMemory = new MemInfo(memoryInfo.totalMem, memoryInfo.availMem, memoryInfo.lowMemory);

            } catch (Throwable t) {
                if (!AppContext.isDebug) {
                    t.printStackTrace();
                }
            }

            info.memInfo = systemMemory;
        }

        // ------------------------------------------------------------
        // Heap相关信息
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long max = runtime.maxMemory();
        long nativeHeap = Debug.getNativeHeapSize(); // native堆大小
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize(); // native堆空闲内存

        // Java heap totals come from Runtime and native heap size and free space from Debug, all
        // in bytes.
        RuntimeMemoryInfo heapInfo = new RuntimeMemoryInfo(total, free, max, nativeHeap, nativeHeapFreeSize);
        info.heapInfo = heapInfo;

        // ------------------------------------------------------------
        // native库目录下的文件名及大小
        Context context = AppContext.getContext();
        String libDirPath = context.getApplicationInfo().nativeLibraryDir;
        File libDir = new File(libDirPath);
        ThreadLocal<StringBuilder> builders = localBuilders;
        // The per-thread builder is reused and cleared before each listing instead of allocating a
        // new buffer for every crash on the same thread.
        StringBuilder builder = builders.get();
        if (builder == null) {
            builder = new StringBuilder(128);
            builders.set(builder);
        }
        builder.setLength(0);

        File[] files = libDir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which gives an empty list.
        // Otherwise entries are each name followed by its size, all separated by spaces with a
        // trailing space, e.g. "libfoo.so 1024 libbar.so 2048 ".
        if (files != null) {
            for (File file : files) {
                builder.append(file.getName());
                builder.append(' ');
                builder.append(file.length());
                builder.append(' ');
            }
        }

        // toString copies the text out, so the builder can be cleared and reused below without
        // changing libList.
        String libList = builder.toString();
        info.libList = libList;

        // ------------------------------------------------------------
        // UnsatisfiedLinkError时记录未被加载的so
        if (crash instanceof JavaCrashInfo) {
            JavaCrashInfo javaCrashInfo = (JavaCrashInfo) crash;
            Throwable throwable = javaCrashInfo.throwable;

            // 判断是否Unsatisfied错误
            boolean isUnsatisfied = (throwable instanceof UnsatisfiedLinkError);
            // An UnsatisfiedLinkError, either as the thrown error or as the root cause, triggers
            // the unloaded-library check.
            if (!isUnsatisfied) {
                Throwable rootCause = (Throwable) javaCrashInfo.rootCause.getValue();
                isUnsatisfied = (rootCause instanceof UnsatisfiedLinkError);
            }

            if (isUnsatisfied) {
                File libMapFile = new File("/proc/" + android.os.Process.myPid() + "/maps");
                String unmappedSo = "";

                try {
                    LinkedHashSet<String> mappedLibs = new LinkedHashSet<String>();
                    // 逐行读取maps，存进集合
                    Charset charset = Charsets.UTF_8;
                    FileInputStream stream = new FileInputStream(libMapFile);
                    InputStreamReader reader = new InputStreamReader(stream, charset);
                    // Each line of this process's maps file is handed to LibNameCollector, which
                    // was given mappedLibs to fill.
                    TextStreamsKt.forEachLine(new BufferedReader(reader, 8192), new LibNameCollector(mappedLibs));

                    // 库目录中未出现在maps里的文件
                    builder = builders.get();
                    if (builder == null) {
                        builder = new StringBuilder(128);
                        builders.set(builder);
                    }
                    builder.setLength(0);

                    String[] names = libDir.list();
                    if (names != null) {
                        for (String name : names) {
                            // Names in the library directory that are absent from mappedLibs are
                            // joined with semicolons, e.g. "liba.so;libb.so;".
                            if (!mappedLibs.contains(name)) {
                                builder.append(name);
                                builder.append(";");
                            }
                        }
                    }

                    unmappedSo = builder.toString();

                } catch (Throwable t) {
                    // Any failure leaves unmappedSo as the empty string, since it is assigned only
                    // after the full scan.
                    if (!AppContext.isDebug) {
                        t.printStackTrace();
                    }
                }

                // 已加载之外的.so文件名
                info.unmappedSo = unmappedSo;
            }
        }

        // ------------------------------------------------------------
        info.isEmulator = StatUtils.isBluetoothUnavailable();

        // ------------------------------------------------------------
        // 下拉日志
        if (reporter.plugin.config.debugEnabled) {
            String logcat = info.logcat;
            // Logcat is read only when debug is enabled and only if collectSpecificInfo left it
            // empty; a read failure stores null.
            if (logcat == null || logcat.length() == 0) {
                String logcatText = null;
                try {
                    logcatText = LogcatReader.readLogcat();
                } catch (Throwable t) {
                    Log.e("LogcatUtils", "collect logcat failed: " + t.getMessage());
                }

                info.logcat = logcatText;
            }
        }
    }

    /**
     * Casts through an unchecked type parameter so a checked exception is thrown without wrapping.
     * The declared return type lets callers write throw sneakyThrow(e), even though the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
