/*
 * Samples the stack of a looper's thread from a background thread while a cycle is open, and
 * reports long blocks. A frame callback opens each cycle with message 1 and closes it with message
 * 2. The sampler can also close a cycle itself with message 2 once it has run for 5 s. Message 3
 * takes one sample per tick, and message 4 polls the system for an ANR after a 5 s cycle. When a
 * closed cycle ran past getEndThreshold, its list goes to processSamples on an analysis executor,
 * which calls fillAndReport for blocks worth reporting; every remaining record is recycled into
 * the pools.
 */
package anr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPOutputStream;

import apm.core.ApmHub;
import apm.core.ApmModes;
import plugin.ParamsProvider;
import plugin.StartupTask;
import report.EventReporter;
import report.ReportTask;
import app.httpstat.StatUtils;
import app.module.AppContext;
import androidx.core.util.Pools;
import app.util.ProcessNameProvider;
import app.trace.StackTraces;
import app.crash.CrashPlugin;

/**
 * Subclasses supply the timing and the analysis, and this class runs the message loop. The caller
 * builds the handler on samplerThread's looper, so the sampling flag is read and written on that
 * thread only.
 */
public abstract class AbstractStackSampler implements Handler.Callback {
    /**
     * The looper whose thread is sampled; with the main looper this is the UI thread.
     */
    public final Looper looper;
    public final SamplerSettings settings;
    /**
     * Base block threshold in ms, from which subclasses derive the delay, the interval and the end
     * threshold.
     */
    public final int thresholdMs;
    public final HandlerThread samplerThread;
    /**
     * Null until the caller builds it on samplerThread's looper with this object as the callback;
     * the frame callback sends through it.
     */
    public Handler handler;
    /**
     * Time base for cycle offsets: arg1, arg2 and cycleStartOffset are int ms counted from here.
     */
    public final long startTime;
    /**
     * Recycled sample lists, at most 64 held; the frame callback acquires them and recycle
     * releases them.
     */
    public final Pools.SynchronizedPool samplePool = new Pools.SynchronizedPool<>(64);
    /**
     * True between a cycle's message 1 and its message 2, so a repeated 1, or a 2 or 3 outside a
     * cycle, is ignored.
     */
    public boolean sampling = false;
    /**
     * Frame-side flag, true while a cycle opened by the frame callback has not yet been closed by
     * it.
     */
    public boolean frameScheduled = false;
    /**
     * List of the open cycle, handed back as obj in the closing message 2.
     */
    public Object pendingSamples;
    public int cycleStartOffset = 0;

    /**
     * Ms from message 1 to the first sample.
     */
    public abstract int getSampleDelay();

    /**
     * Ms between the later samples of a cycle.
     */
    public abstract int getCycleInterval();

    /**
     * Runs on the analysis executor with the cycle's samples. Records kept for reporting are
     * expected to be removed from the list, since recycle clears and pools whatever remains.
     */
    public abstract void processSamples(ArrayList<BlockInfo> list);

    /**
     * A closed cycle is analysed only when its length in ms is above this.
     */
    public abstract int getEndThreshold();

    public AbstractStackSampler(Looper looper, SamplerSettings settings, int threshold) {
        this.looper = looper;
        this.settings = settings;
        this.thresholdMs = threshold;
        // The thread starts here, but the handler on its looper is built later by the caller.
        samplerThread = new HandlerThread("stack-sampler");
        samplerThread.start();
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Compares against the enum names of BLOCKED, WAITING and TIMED_WAITING; state must not be
     * null.
     */
    public static boolean isBlockedState(String state){
        return state.equals(Thread.State.BLOCKED.toString()) || state.equals(Thread.State.TIMED_WAITING.toString()) || state.equals(Thread.State.WAITING.toString());
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Only message 4 carries no list, so any other message without one is dropped.
        if (message.obj == null && message.what != 4){
            Log.w("AbstractStackSampler", "message't obj is null");
            return true;
        }
        switch (message.what) {
            // Opens a cycle: it cancels ANR polling left from before and schedules the first
            // sample after getSampleDelay. The copied message keeps the same list and arg1 offset.
            case 1: {
                if (sampling) {
                    return true;
                }
                sampling = true;
                message.getTarget().removeMessages(4);
                Message next = Message.obtain(message);
                next.what = 3;
                message.getTarget().sendMessageDelayed(next, getSampleDelay());
                break;
            }
            // Closes the cycle. Pending samples and duplicate closes are cleared by matching this
            // list, since both the frame callback and a 5 s sample can send 2.
            case 2: {
                if (!sampling) {
                    return true;
                }

                sampling = false;
                message.getTarget().removeMessages(3, message.obj);
                message.getTarget().removeMessages(2, message.obj);

                @SuppressWarnings("unchecked")
                final ArrayList<BlockInfo> list = (ArrayList<BlockInfo>) message.obj;
                // arg2 is the cycle length in ms. In mode 0 the end threshold is 1500, so a cycle
                // closed at 1600 ms is analysed and one closed at 400 ms is only recycled. The
                // list is recycled after processSamples, on the executor.
                if (message.arg2 > getEndThreshold()) {
                    try {
                        ((ExecutorService) SampleAnalysisExecutor.executor.getValue()).execute(() -> {
                            processSamples(list);
                            recycle(list);
                        });
                    } catch (Throwable e) {
                        Log.e("AbstractStackSampler", "onSampleCycleEnd failed: " + e.getMessage());
                    }
                } else {
                    recycle(list);
                }
                break;
            }
            // Takes one sample of the watched thread.
            case 3: {
                if (!sampling) {
                    return true;
                }

                final Thread thread = looper.getThread();
                // Reuses a pooled record when one is free.
                BlockInfo sampleInfo = (BlockInfo) BlockInfo.POOL.acquire();
                if (sampleInfo == null) {
                    sampleInfo = new BlockInfo();
                }
                final Activity activity = AppContext.currentActivity();
                sampleInfo.page = (activity == null) ? "" : activity.getClass().getSimpleName();
                sampleInfo.stackTrace = thread.getStackTrace();
                sampleInfo.threadState = thread.getState().name();
                sampleInfo.timestamp = SystemClock.elapsedRealtime();
                // Time since the cycle opened. Example: a cycle opened at offset 10000 and sampled
                // at offset 15100 gives 5100, so the sample is marked and the cycle ends here.
                int elapsed = (int) (SystemClock.elapsedRealtime() - startTime - message.arg1);
                boolean longBlock = elapsed >= 5000;
                if (longBlock) {
                    sampleInfo.anrTag = true;
                }
                @SuppressWarnings("unchecked") ArrayList<BlockInfo> samples = (ArrayList<BlockInfo>) message.obj;
                samples.add(sampleInfo);

                Message next = Message.obtain(message);
                // At 5 s the cycle is closed from here rather than waiting for a frame, and ANR
                // polling starts; 2 is queued before 4.
                if (longBlock) {
                    next.what = 2;
                    next.arg2 = elapsed;
                    message.getTarget().sendMessage(next);
                    message.getTarget().sendEmptyMessage(4);
                } else {
                    // Otherwise the next sample follows after getCycleInterval.
                    next.what = 3;
                    message.getTarget().sendMessageDelayed(next, getCycleInterval());
                }
                break;
            }
            case 4: {
                // 每秒轮询一次，直到拿到系统的进程错误列表
                boolean startDump = true;
                // Polling is skipped while xCrash is up or the process name is unknown. A null
                // error list retries after 1000 ms; any non-null list ends polling.
                if (!CrashPlugin.xcrashReady && !TextUtils.isEmpty(ProcessNameProvider.getProcessName())) {
                    ActivityManager manager = (ActivityManager)AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.ProcessErrorStateInfo> anrs = manager.getProcessesInErrorState();
                    if (anrs != null) {
                        for (ActivityManager.ProcessErrorStateInfo info : anrs){
                            // startsWith also matches processes whose names extend ours, such as a
                            // name with a ':' suffix.
                            if (info != null && !TextUtils.isEmpty(info.processName) && info.processName.startsWith(ProcessNameProvider.getProcessName())
                                    && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING){
                                AnrInfo anrInfo = new AnrInfo();
                                anrInfo.processName = info.processName;
                                anrInfo.shortMessage = info.shortMsg;
                                anrInfo.longMessage = info.longMsg;
                                anrInfo.tag = info.tag;
                                anrInfo.background = AppContext.isBackground;
                                // The main thread's stack is taken now, at report time, and not
                                // from the cycle's samples.
                                Thread mainThread = Looper.getMainLooper().getThread();
                                anrInfo.stackTrace = mainThread.getStackTrace();
                                anrInfo.threadState = mainThread.getState().name();
                                report(anrInfo);
                            }
                        }
                        startDump = false;
                    }
                }else{
                    startDump = false;
                }
                if (startDump) {
                    message.getTarget().sendEmptyMessageDelayed(4, 1000);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Method names are joined with no separator and no class names, so same-named methods in
     * different classes share a key. Calls reuse stackBuilder and must not overlap.
     */
    public final String buildKey(StackTraceElement[] stack) {
        if (stack == null) {
            return "";
        }
        StringBuilder builder = stackBuilder;
        builder.setLength(0);
        // 取栈顶最多4帧的方法名作为key
        for (int i = 0; i < stack.length && i != 4; i++) {
            builder.append(stack[i].getMethodName());
        }
        return builder.toString();
    }

    public final StringBuilder stackBuilder = new StringBuilder(64);

    /**
     * Clears the block-related fields of each record, pools the record, and empties the list
     * before pooling the list itself.
     */
    public final void recycle(ArrayList<BlockInfo> list) {
        if (list.size() > 0){
            Iterator<BlockInfo> it = list.iterator();
            while(it.hasNext()) {
                BlockInfo info = it.next();
                info.stackTrace = null;
                info.page = "";
                info.blockTag = "";
                info.traceDump = "";
                info.anrTag = false;
                BlockInfo.POOL.release(info);
                it.remove();
            }
        }
        samplePool.release(list);
    }

    /**
     * Filters a sample on the debugger, its length and its tag, may add memory data, then reports
     * it now or through a stack dump on a new thread. Example: with timeoutMs 3000, a sample with
     * timeCost 2400 stops at the length check.
     */
    public final void fillAndReport(BlockInfo sampleInfo) {
        if (sampleInfo == null) {
            return;
        }

        // 开始Block时有Debugger连入，忽略
        if (Debug.isDebuggerConnected()) {
            return;
        }

        // 时间没有超出阈值，忽略
        if (sampleInfo.timeCost < settings.timeoutMs){
            return;
        }

        // 构造BlockTag
        String blockTag = sampleInfo.blockTag;
        if (TextUtils.isEmpty(sampleInfo.blockTag)) {
            blockTag = StackTraces.buildCallKey(sampleInfo.stackTrace);
            sampleInfo.blockTag = blockTag;
        }
        // These two names mark a thread waiting in its message queue or on vsync rather than
        // running app code, so such samples are dropped.
        if (TextUtils.isEmpty(blockTag) || blockTag.contains("nativePollOnce") || blockTag.contains("nativeScheduleVsync")) {
            return;
        }

        // Memory details are gathered only outside release level and for a blocked or waiting
        // thread.
        if (!ApmHub.getInstance().config.isRelease()){
            if (sampleInfo.threadState != null && isBlockedState(sampleInfo.threadState)){
                // LinkedHashMap keeps insertion order, so memInfo lists key:value pairs in the
                // order gathered, each followed by a comma.
                LinkedHashMap<String, String> data = new LinkedHashMap<>();

                // A failure midway keeps the entries already put, and the rest are simply absent.
                try {
                    ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
                        if (tasks!= null && tasks.size() > 0){
                            // numActivities of the first running task.
                            data.put("activity_count", String.valueOf(tasks.get(0).numActivities));
                        }
                        // Only our own pid is asked for.
                        Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                        if (memInfos != null) {
                            for(Debug.MemoryInfo memInfo : memInfos) {
                                data.put("total_pss", StatUtils.formatKbLong(memInfo.getTotalPss()));
                                data.put("dalvik_pss", StatUtils.formatKbLong(memInfo.dalvikPss));
                                data.put("native_pss", StatUtils.formatKbLong(memInfo.nativePss));
                                data.put("other_pss", StatUtils.formatKbLong(memInfo.otherPss));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Long graphics = Long.valueOf(memInfo.getMemoryStat("summary.graphics"));
                                    data.put("graphics_pss", StatUtils.formatKbLong(graphics));
                                }
                            }
                        }
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        // totalMem and availMem are in bytes and are divided into kB, like the
                        // runtime figures below.
                        data.put("total_mem", StatUtils.formatKbLong(mi.totalMem / 1024));
                        data.put("avail_mem", StatUtils.formatKbLong(mi.availMem / 1024));
                        data.put("low_mem", String.valueOf(mi.lowMemory));
                    }

                    final ArrayList<String> activities = AppContext.activityNames;
                    StringBuilder builder = new StringBuilder();
                    for (String activity : activities){
                        builder.append(activity).append(",");
                    }
                    data.put("activities", builder.toString());

                    data.put("heap_size", StatUtils.formatKbLong(Runtime.getRuntime().totalMemory() / 1024));
                    data.put("free_Size", StatUtils.formatKbLong(Runtime.getRuntime().freeMemory() / 1024));
                    data.put("max_mem", StatUtils.formatKbLong(Runtime.getRuntime().maxMemory() / 1024));

                    data.put("native_heap_size", StatUtils.formatKbLong(Debug.getNativeHeapSize() / 1024));
                    data.put("native_heap_free", StatUtils.formatKbLong(Debug.getNativeHeapFreeSize() / 1024));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                StringBuilder memInfo = new StringBuilder(128);
                for (String k : data.keySet()) {
                    final String v = data.get(k);
                    memInfo.append(k).append(":").append(v).append(",");
                }
                sampleInfo.memInfo = memInfo.toString();
            }
        }

        // 是否需要异步dump线程堆栈
        boolean needsDump = false;
        if (CrashPlugin.xcrashReady) {
            boolean isDevelopMode = ApmHub.getInstance().config.level == ApmModes.DEVELOP.level;
            // Dumps only when xCrash is up and either the level is develop, or the sample hit the
            // 5 s mark and its top frame is native or the thread was blocked or waiting. This reads
            // stackTrace[0], so a non-null trace must not be empty.
            needsDump = isDevelopMode || (sampleInfo.anrTag && !((sampleInfo.stackTrace != null ? !sampleInfo.stackTrace[0].isNativeMethod() : true) && !isBlockedState(sampleInfo.threadState)));
        }

        if (needsDump) {
            new Thread(new StackDumpTask(this, sampleInfo), "Thread-DumpStack").start();
        } else {
            // Without a dump the record is reported on the caller's thread, which is the analysis
            // executor when the call comes from processSamples.
            sampleInfo.dumpTag = BlockInfo.DUMP_STATUS_NONE;
            report(sampleInfo);
        }
    }

    /**
     * Dumps all thread stacks and hands the dump to a callback that attaches it to the sample
     * and reports it.
     */
    public static final class StackDumpTask implements Runnable {
        public final AbstractStackSampler owner;
        public final BlockInfo blockInfo;

        public StackDumpTask(AbstractStackSampler owner, BlockInfo sampleInfo) {
            this.owner = owner;
            this.blockInfo = sampleInfo;
        }

        @Override
        public final void run() {
            // Taken before the dump, so traceCost covers both dumping and compressing.
            final long startTime = SystemClock.elapsedRealtime();
            new DumpCallback(this, startTime).onDump(dumpAllThreads());
        }

        /** A text dump of every live thread: a header line, then one "at" line per frame. */
        static String dumpAllThreads() {
            StringBuilder sb = new StringBuilder(8192);
            // A snapshot of the live threads, in no fixed order.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                sb.append('"').append(thread.getName()).append("\" prio=").append(thread.getPriority())
                        .append(" tid=").append(thread.getId()).append(' ').append(thread.getState()).append('\n');
                for (StackTraceElement element : entry.getValue()) {
                    sb.append("  at ").append(element).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        }

        /**
         * Holds the task and the dump start time; onDump fills the record's dump fields and
         * reports it.
         */
        public static final class DumpCallback {
            public final long startTime;
            public final StackDumpTask task;

            public DumpCallback(StackDumpTask task, long startTime) {
                this.task = task;
                this.startTime = startTime;
            }

            public final void onDump(String tracesContent) {
                // An empty dump still reports the record, tagged DUMP_STATUS_EMPTY, with no trace.
                if (TextUtils.isEmpty(tracesContent)) {
                    task.blockInfo.dumpTag = BlockInfo.DUMP_STATUS_EMPTY;
                    task.owner.report(task.blockInfo);
                } else {
                    // gzip压缩后转为Base64
                    byte[] compressed;
                    if (tracesContent != null && tracesContent.length() != 0) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            OutputStream gzip = new GZIPOutputStream(stream);
                            gzip.write(tracesContent.getBytes(StandardCharsets.UTF_8));
                            // close finishes the gzip stream; if writing fails, any bytes already
                            // in the buffer are still encoded.
                            gzip.close();
                        } catch (IOException e) {
                            Log.e("a", "compressToByte error : " + e.getMessage());
                        }
                        compressed = stream.toByteArray();
                    } else {
                        compressed = null;
                    }
                    // Base64.DEFAULT inserts line breaks into the encoded text.
                    task.blockInfo.traceDump = compressed == null ? "" : Base64.encodeToString(compressed, Base64.DEFAULT);
                    // traceCost is the ms from dump start to this callback.
                    task.blockInfo.dumpTag = BlockInfo.DUMP_STATUS_SUCCESS;
                    task.blockInfo.traceCost = SystemClock.elapsedRealtime() - startTime;
                    task.owner.report(task.blockInfo);
                }
            }
        }
    }

    /**
     * Queues the event on the reporter's executor only when the UiBlockMonitor plugin is
     * registered. It then hands the same event by reflection to a static blockMainThread method of
     * a class found by name, whether or not the first step ran. Any reflection failure, such as
     * the class being absent, is printed and ignored.
     */
    public static void report(final StartupTask event) {
        UiBlockMonitor plugin = ApmHub.getInstance().getPlugin(UiBlockMonitor.class);
        if (plugin != null) {
            EventReporter reporter = ApmHub.getInstance().reporter;
            ReportTask task = new ReportTask(reporter, plugin, event);
            reporter.executor.execute(task);
        }
        try {
            Class clazz = Class.forName("sg.bigo.apm.plugins.anr.AnrReportCollect");
            Method method = clazz.getDeclaredMethod("blockMainThread", ParamsProvider.class);
            method.setAccessible(true);
            // The method is static, so the target is null and the event is passed as the
            // ParamsProvider argument.
            method.invoke(null, event);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
