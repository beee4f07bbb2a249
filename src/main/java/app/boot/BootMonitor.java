/*
 * Measures app start-up by listening to main-looper messages until an ActivityThread dispatch, or
 * the first Activity start, settles whether an Activity launched the process. It also records
 * activity and fragment lifecycle events into the shared BootTrace. isAvailable must run first,
 * since it registers both the looper callback and the lifecycle callback. When a created Activity
 * satisfies a PageRoute rule, watchFirstDraw hooks its decor view; a draw listener or going to
 * background then calls finishBoot. finishBoot turns timestamps into offsets, fills install flags
 * from SharedPreferences and package info, and queues the trace through report. The static
 * BootTrace.isReported flag is the shared stop signal that every callback checks.
 */
package app.boot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import apm.core.ApmHub;
import app.trace.ActivityCallbackAdapter;
import app.module.AppContext;
import app.trace.LoopLogger;
import app.util.ProcessNameProvider;
import compat.FragmentCompat;
import plugin.PluginBase;
import report.EventReporter;
import report.ReportTask;
import app.util.LogFileUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 冷启动插件抽象
 *
 */
public abstract class BootMonitor extends PluginBase {
    private static final String TAG = "BootMonitor";

    // 第一个页面是否已经判定展示
    public static boolean firstActivityShown;
    // 第一个页面名
    public static String bootActivityName;
    /**
     * Set once the launch source is settled or any Activity starts; after that, looper messages
     * are only buffered, and the looper listener has been removed.
     */
    public static boolean bootDetected;
    // 第一步：进入进程后监听Looper
    public final LoopLogger.ApplicationLogCallback logCallback = new LoopLogger.ApplicationLogCallback() {
        @Override
        public void onLogCallback(String message) {
            // Each message is logged only in non-release builds.
            if (!ApmHub.getInstance().config.isRelease()) {
                Log.i(TAG, "process:" + ProcessNameProvider.getProcessName() + ",msg:" + message);
            }
            // Messages naming this one manager class are dropped entirely: they are neither
            // buffered nor used for detection.
            if (!TextUtils.isEmpty(message) && message.contains("sg.bigo.apm.plugins.applicationboot.ApplicationBootManager")) {
                return;
            }
            // 累计所有log作为可选线程步骤数据
            StringBuilder messageBuffer = trace.messageBuffer;
            messageBuffer.append(message);
            messageBuffer.append(";");
            // The cap is checked once per message, so the buffer can exceed it by one message. At
            // 1,048,600 chars the oldest 524,288 are deleted, leaving 524,312.
            int bufferSize = 1024 * 1024;
            int halfSize = 1024 * 512;
            int currentLength = messageBuffer.length();
            if (currentLength > bufferSize) {
                messageBuffer.delete(0, halfSize);
            }
            //进入可定位的关键代码，记录
            if (!bootDetected && !TextUtils.isEmpty(message) && message.contains("android.app.ActivityThread") && message.contains(">>")) {
                // On API 27 and below, messages with these codes return early without setting
                // bootDetected, so detection waits for a later ActivityThread message.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                    if (message.contains(": 140") || message.contains(": 118")) {
                        return;
                    }
                }

                // 根据主线程消息码判断是否由Activity拉起
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && message.contains(": 100")
                        || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && message.contains(": 159")) {
                    Log.i(TAG, "boot from Activity");
                    BootTrace.bootFromActivity = true;
                } else {
                    Log.i(TAG, "boot from others");
                    BootTrace.bootFromActivity = false;
                }
                bootDetected = true;
                // Here this is the looper callback itself, so it unregisters from LoopLogger once
                // the decision is made.
                LoopLogger.removeListener(this);
            }
        }
    };
    /**
     * Lifecycle events are appended only while isReported is false, and creates are matched
     * against rules only until firstActivityShown; matched and nameRecorded live on this single
     * instance.
     */
    public final ActivityCallbackAdapter lifecycleCallback = new ActivityCallbackAdapter() {
        // 已经有页面被打开
        public boolean matched = false;
        // 已经记录Running Activity
        public boolean nameRecorded = false;

        @Override
        public void onActivityCreated(Activity activity) {
            if (firstActivityShown) {
                return;
            }
            trace.appendEvent(activity.getClass().getSimpleName(), "c");
            if (!nameRecorded) {
                nameRecorded = true;
                trace.activityName = activity.getClass().getSimpleName();
            }

            // Each create runs every rule, so each rule's state advances or freezes independently;
            // matched stays true once any rule has hit.
            for (PageRoute rule : rules) {
                matched |= processRule(rule, activity);
            }
            // Only a create that comes before any match can end tracking here; once matched is
            // true, later unmatched creates leave isReported alone.
            if (!matched) {
                //如果所有的rules都没有命中，则直接标记不做上报
                BootTrace.isReported = true;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying the exact boot Activity instance, compared by toString, ends tracking
            // without a report.
            if (!BootTrace.isReported && firstActivityShown && activity.toString().equals(bootActivityName)) {
                BootTrace.isReported = true;
            }
        }

        @Override
        public void onAppBackground() {
            // Backgrounding before any report ends the measurement, using the background moment as
            // firstDrawTime.
            if (!BootTrace.isReported) {
                BootTrace.isReported = true;
                trace.appendEvent("bg", "bg");
                trace.firstDrawTime = SystemClock.elapsedRealtime();
                trace.endType = 8;//AppBackground为8
                finishBoot(BootMonitor.this);
            }
        }

        @Override
        public void onAppForeground() {
            if (!BootTrace.isReported) {
                trace.appendEvent("fg", "fg");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!BootTrace.isReported) {
                trace.appendEvent(activity.getClass().getSimpleName(), "p");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!BootTrace.isReported) {
                trace.appendEvent(activity.getClass().getSimpleName(), "r");
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!BootTrace.isReported) {
                trace.appendEvent(activity.getClass().getSimpleName(), "s");
            }
            // Any started Activity stops Looper listening, even if no ActivityThread message was
            // seen. BootTrace.bootFromActivity then keeps its current value.
            if (!bootDetected) {
                bootDetected = true;
                LoopLogger.removeListener(logCallback);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!BootTrace.isReported) {
                trace.appendEvent(activity.getClass().getSimpleName(), "st");
                // Stopping the boot Activity instance before the first draw suppresses the report.
                if (firstActivityShown && activity.toString().equals(bootActivityName)) {
                    BootTrace.isReported = true;
                }
            }
        }

        @Override
        public void onBootSkipped() {
            BootTrace.isReported = true;
        }

        /**
         * 处理Activity.onCreate的回调
         */
        private boolean processRule(final PageRoute rule, Activity activity) {
            // At state 0, a matching Activity class advances the rule; a mismatch sets pending,
            // which freezes state for good. Once state is above 0, any created Activity advances
            // it. Example with requiredState 2: a matching A gives 1, then any B gives 2, which
            // reaches the required state.
            boolean hasMatch = false;
            if (!rule.pending) {
                boolean isNavigating = rule.state > 0;
                if (isNavigating || activity.getClass().getName().equals(rule.activityClass.getName())) {
                    ++rule.state;
                    hasMatch = true;
                } else {
                    rule.pending = true;
                }
            }
            // When matchesFragment holds, the draw is watched on this Activity at once. Otherwise,
            // at the required state, API 26 and above waits for a fragment view through
            // FirstFragmentWatcher, and older APIs watch this Activity directly.
            if (rule.matchesFragment()) {
                firstActivityShown = true;
                bootActivityName = activity.toString();
                watchFirstDraw(BootMonitor.this, activity);
            } else if (rule.state == rule.requiredState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    FragmentCompat.registerLifecycleCallbacks(activity.getFragmentManager(), new FirstFragmentWatcher(BootMonitor.this, activity));
                } else {
                    firstActivityShown = true;
                    bootActivityName = activity.toString();
                    watchFirstDraw(BootMonitor.this, activity);
                }
            }
            return hasMatch;
        }
    };
    public final long startTime;
    public final BootConfig config;
    public final List<PageRoute> rules;
    /**
     * Not final because report swaps in a fresh trace after each report.
     */
    public BootTrace trace = new BootTrace();

    /**
     * startTime is taken from config.timestamp. Null items become an empty list so rule loops never
     * see null.
     */
    public BootMonitor(BootConfig config) {
        this.config = config;
        this.startTime = config.timestamp;
        List<PageRoute> rules = config.items;
        this.rules = rules == null ? Collections.<PageRoute>emptyList() : rules;
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final boolean isAvailable(Context context) {
        // Once a report has been made, the plugin declines to start.
        if (BootTrace.isReported) {
            return false;
        }
        JSONObject remoteConfig = (JSONObject) config.configLazy.getValue();
        // A missing remote config or a missing "app-boot" key both enable the plugin.
        boolean isEnabled = remoteConfig != null ? remoteConfig.optBoolean("app-boot", true) : true;
        if (isEnabled) {
            LoopLogger.ApplicationLogCallback callback = logCallback;
            CopyOnWriteArraySet dispatchers = LoopLogger.dispatchers;
            // The callback is added to the dispatcher set before LoopLogger.start, so it is
            // already present when logging begins.
            Log.i("LoopLoggingUtils", "addDispatcher isSuc: " + dispatchers.add(callback) + "current size: " + dispatchers.size());
            LoopLogger.start();
            AppContext
                    .getApplication()
                    .registerActivityLifecycleCallbacks(lifecycleCallback);
        }
        return isEnabled;
    }

    /**
     * 开始计算第一帧的绘制开销
     * <p>
     * Hook第一帧
     */
    public static void watchFirstDraw(BootMonitor monitor, Activity activity) {
        // applicationCreateTime holds the moment draw watching begins; finishBoot later makes it
        // an offset.
        monitor.trace.applicationCreateTime = SystemClock.elapsedRealtime();
        monitor.trace.endpoint = activity.getClass().getSimpleName();

        View decorView = activity.getWindow().getDecorView();
        // 在DecorView上插入1x1的View监听首帧绘制
        if (decorView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) decorView;
            ViewTreeObserver observer = frameLayout.getViewTreeObserver();
            // FrameDrawListener stamps activityCreateTime on the decor view's first pre-draw. The
            // 1x1 FirstDrawView in the bottom-right corner carries LastDrawCallback.
            observer.addOnPreDrawListener(new FrameDrawListener(monitor, frameLayout));

            FirstDrawView firstDrawView = new FirstDrawView(activity);
            FirstDrawView.DrawListener listener = new LastDrawCallback(monitor);
            firstDrawView.setLastDrawListener(listener);
            frameLayout.addView(firstDrawView, new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM | Gravity.RIGHT));
        }
    }

    public static void finishBoot(BootMonitor plugin) {
        plugin.trace.startTime = plugin.startTime;
        // Offsets are measured from the config timestamp for Activity launches, otherwise from
        // applicationCreateTime, which makes its own offset 0. Example: start 1000, hook 1500,
        // create 1600, draw 1800 gives 500/600/800 for an Activity launch and 0/100/300 otherwise.
        plugin.trace.processStartTime = (BootTrace.bootFromActivity) ? (plugin.trace.startTime) : (plugin.trace.applicationCreateTime);
        plugin.trace.applicationCreateTime = plugin.trace.applicationCreateTime - plugin.trace.processStartTime;
        plugin.trace.activityCreateTime = plugin.trace.activityCreateTime - plugin.trace.processStartTime;
        plugin.trace.firstDrawTime = plugin.trace.firstDrawTime - plugin.trace.processStartTime;
        plugin.trace.coldBoot = BootTrace.bootFromActivity;
        // The first-start flag is cleared after it is read, so only one run reports firstBoot.
        plugin.trace.firstBoot = AppContext.isFirstStart();
        if (plugin.trace.firstBoot) {
            SharedPreferences prefs = AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("is_first_start", false).apply();
        }

        int curVersionCode = LogFileUtils.getVersionCode();

        boolean isNewInstall = false;
        Context context = AppContext.getContext();
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Equal first-install and last-update times count as a new install; any exception
                // leaves this false.
                isNewInstall = packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        plugin.trace.newInstall = isNewInstall && plugin.trace.firstBoot;

        // 没有记录过版本号时也视为覆盖安装
        boolean isOverlayInstall = true;
        if (!plugin.trace.newInstall) {
            boolean hasStoredVersion = AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE).contains("current_vercode")
                    || PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).contains("current_vercode");
            // A stored version in perf_boot is preferred; a value found only in default prefs is
            // copied into perf_boot. Last 41 and current 42 keeps overlayInstall true, while
            // current 41 clears it.
            if (hasStoredVersion) {
                int lastVersionCode = 0;
                if (AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE).contains("current_vercode")) {
                    lastVersionCode = AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE).getInt("current_vercode", 0);
                } else if (PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).contains("current_vercode")) {
                    lastVersionCode = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getInt("current_vercode", 0);
                    AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE).edit().putInt("current_vercode", lastVersionCode).apply();
                }
                if (curVersionCode <= lastVersionCode) {
                    isOverlayInstall = false;
                }
            }
        } else {
            isOverlayInstall = false;
        }

        plugin.trace.overlayInstall = isOverlayInstall;

        // The current version is written on every finish, so the next run compares against it.
        AppContext.getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE)
                .edit().putInt("current_vercode", curVersionCode).apply();

        // Both buffers are copied into string fields and cleared, so the next trace starts empty.
        plugin.trace.message = plugin.trace.messageBuffer.toString();
        plugin.trace.messageBuffer.setLength(0);

        plugin.trace.pages = plugin.trace.eventBuffer.toString();
        plugin.trace.eventBuffer.setLength(0);

        report(plugin);
    }

    private static void report(BootMonitor plugin) {
        EventReporter reporter = ApmHub.getInstance().reporter;
        BootTrace event = plugin.trace;
        ReportTask task = new ReportTask(reporter, plugin, event);
        reporter.executor.execute(task);
        // The queued task holds the old trace object, so resetting the flag and replacing trace
        // does not alter what it sends.
        BootTrace.bootFromActivity = false;
        plugin.trace = new BootTrace();
    }
}
