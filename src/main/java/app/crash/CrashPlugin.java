/*
 * Installs crash capture for the app when isAvailable runs. It records activity lifecycle events,
 * puts a Java uncaught-exception handler in front of the previous default one, starts xCrash for
 * native crashes and optionally ANRs, and schedules delayed checks and exit-info reporting. The
 * constructor builds both reporters with a reference to this plugin, and the native reporter's
 * plugin config is read back during init. CrashPluginAccess finds the plugin registered in ApmHub,
 * dispatches reports through the hub's reporter, and replays a stored statistics message.
 * xcrashReady records whether xCrash init succeeded.
 */
package app.crash;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.anr.AnrSpendTimeCalculator;
import app.anr.AnrSpendTimeCalculator.AnrCallback;
import app.crash2.CrashStat;
import app.crash2.JavaCrashInfo;
import app.crash3.ExistCrashCheckTask;
import app.crash3.ExitInfoReporter;
import app.crash3.ExitInfoTask;
import app.crash3.NativeCrashReporter;
import app.crash3.JavaCrashReporter;
import app.crash3.UncaughtCrashHandler;
import app.lorridex.CrashLogSender;
import app.lorridex.CrashStatisStore;
import app.device2.AppHelper;
import app.log.GlobalLogger;
import app.log.LogFacade;
import apm.core.ApmHub;
import apm.core.ApmModes;
import app.module.AppContext;
import app.util.LogFileUtils;
import app.util.ThreadUtils;
import com.google.gson.Gson;
import plugin.PluginBase;
import plugin.StartupTask;
import app.async.AsyncExecutors;
import app.task.DelayedTasks;
import xcrash.Errno;
import xcrash.XCrash;

import java.util.Map;

public final class CrashPlugin extends PluginBase {
    public final CrashConfig config;
    public final JavaCrashReporter javaCrashHandler;
    public final NativeCrashReporter nativeCrashHandler;

    /** True when xCrash (native crash and ANR handlers) is up. */
    public static volatile boolean xcrashReady;

    /**
     * All setup happens here and the method returns true unless it throws. Off the main thread at
     * a non-release level it throws before any handler is installed. At release level the misuse
     * report is only queued if the plugin is already registered in the hub.
     */
    @Override
    public final boolean isAvailable(Context context) {
        // Off the main thread, init throws unless the APM level is release. At release level the
        // misuse is posted as a caught Java crash and init continues.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            GlobalLogger.error("CrashPlugin", "CrashPlugin should be init in main thread as soon as possible");
            IllegalStateException exception = new IllegalStateException("CrashPlugin should be init in main thread as soon as possible");
            if (ApmHub.getInstance().config.level != ApmModes.RELEASE.level) {
                throw exception;
            }
            CrashPlugin crashPlugin = CrashPluginAccess.getInstanceOrNull();
            if (crashPlugin == null) {
                GlobalLogger.error("CrashPlugin", "postCaughtException failed for Crash Plugin not setup yet!");
            } else {
                JavaCrashInfo stat = new JavaCrashInfo(exception, null, true);
                ReportTask task = new ReportTask(crashPlugin, stat);

                // The report runs on the async executor through ReportTask, which calls
                // javaCrashHandler.handleCrash.
                AsyncExecutors.executor.execute(task);
            }
        }
        AppContext.registerActivityCallbacks(new LifecycleTracker());

        JavaCrashReporter javaHandler = this.javaCrashHandler;

        // The current default handler is captured before it is replaced so UncaughtCrashHandler
        // can receive it. A second call would capture the first UncaughtCrashHandler as the
        // previous handler.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler crashHandler = new UncaughtCrashHandler(javaHandler, previousHandler);

        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        NativeCrashReporter nativeHandler = this.nativeCrashHandler;

        GlobalLogger.info("CrashReport", "NativeCrashHandler init start");
        // initStartTime and initEndTime bracket native init. Their difference is logged as the cost in
        // milliseconds.
        nativeHandler.initStartTime = SystemClock.uptimeMillis();

        CrashConfig crashConfig = nativeHandler.plugin.config;
        NativeSettings nativeSettings = crashConfig.nativeConfig;
        XCrash.InitParameters params = new XCrash.InitParameters();
        // Java crashes already go to UncaughtCrashHandler above, so xCrash is set up here for
        // native crashes only.
        params.disableJavaCrashHandler();
        params.enableNativeCrashHandler();
        params.setNativeDumpAllThreads(nativeSettings.dumpAllThreads);
        // A negative limit is clamped, so -5 becomes 0 and 7 stays 7.
        params.setNativeDumpAllThreadsCountMax(nativeSettings.dumpAllThreadsCountMax >= 0 ? nativeSettings.dumpAllThreadsCountMax : 0);
        params.setNativeDumpAllThreadsWhiteList(nativeSettings.dumpAllThreadsWhiteList);
        params.setNativeCallback(nativeHandler);
        params.setPlaceholderCountMax(3);
        params.setPlaceholderSizeKb(512);
        // The static crashConfig is set before the ANR callback is registered, so it is in place
        // for any ANR that xCrash reports.
        if (crashConfig.crashFlags.enabled) {
            AnrSpendTimeCalculator.crashConfig = crashConfig;
            params.enableAnrCrashHandler();
            params.setAnrDumpNetwork(false);
            params.setAnrDumpFds(false);
            params.setAnrCheckProcessState(crashConfig.crashFlags.active);
            params.setAnrCallback(AnrCallback.INSTANCE);
        }  else {
            params.disableAnrCrashHandler();
        }

        // Only Errno.OK sets xcrashReady to true. Any other result leaves it false, and the rest
        // of init still runs.
        xcrashReady = XCrash.init(AppContext.getContext(), params) == Errno.OK;
        if (nativeSettings.dumpEnabled) {
            ExistCrashCheckTask checkTask = new ExistCrashCheckTask(new AppHelper(), XCrash.getLogDir());
            AsyncExecutors.executor.execute(checkTask);
        }
        nativeHandler.initEndTime = SystemClock.uptimeMillis();
        GlobalLogger.info("CrashReport", "NativeCrashHandler init end, cost: " + (nativeHandler.initEndTime - nativeHandler.initStartTime));

        // The periodic check starts after 10 s, and ExitInfoTask is scheduled after 30 s whatever
        // exitInfoEnabled says.
        ThreadUtils.postDelayed(DelayedTasks.periodicCheck, 10000L);

        AsyncExecutors.schedule(30000L, ExitInfoTask.instance);

        try {
            // The config is looked up through the hub, not this.config. If this plugin is not yet
            // registered there, it is null and exit-info reporting is skipped.
            CrashConfig pluginConfig = CrashPluginAccess.getConfig();
            if (pluginConfig == null || !pluginConfig.exitInfoEnabled) {
                GlobalLogger.debug("DDAI", "Disable SystemExitInfo");
            } else {
                AsyncExecutors.schedule(10000L, new ExitInfoReporter());
            }

        } catch (Throwable t) {
            // Failures in scheduling are swallowed; the stack trace is printed only when
            // AppContext.isDebug is false.
            if (!AppContext.isDebug) {
                t.printStackTrace();
            }
        }


        return true;
    }

    /**
     * this is passed to both reporters during construction, so they keep a reference to this
     * plugin and its config.
     */
    public CrashPlugin(CrashConfig config) {
        super();
        this.config = config;
        this.javaCrashHandler = new JavaCrashReporter(this);
        this.nativeCrashHandler = new NativeCrashReporter(this);

    }

    @Override
    public final String getName() {
        return "CrashPlugin";
    }

    @Override
    public final void prepare() {
    }

    public static final class CrashPluginAccess {

        /**
         * Unlike getInstanceOrNull, this throws when either the hub or the registered plugin is
         * missing.
         */
        public static CrashPlugin requireInstance() throws IllegalStateException {

            if (ApmHub.instance == null) {
                throw new IllegalStateException("APM not initialize yet");
            }

            CrashPlugin plugin = ApmHub.getInstance().getPlugin(CrashPlugin.class);

            if (plugin == null) {
                throw new IllegalStateException("did you forgot to use CrashPlugin in APM?");
            }

            return plugin;
        }

        public static CrashPlugin getInstanceOrNull() {
            ApmHub hub = ApmHub.instance;
            CrashPlugin plugin;
            if (hub != null) {
                plugin = hub.getPlugin(CrashPlugin.class);

            }  else plugin = null;

            return plugin;
        }

        /**
         * A missing hub only logs and returns. A hub without a registered CrashPlugin throws
         * IllegalStateException from requireInstance.
         */
        public static void postException(StartupTask task) {
            if (ApmHub.instance == null) {
                GlobalLogger.error("CrashPlugin", "APM not initialize yet");
                return;
            }

            ApmHub hub = ApmHub.getInstance();
            CrashPlugin plugin = requireInstance();

            hub.reporter.dispatch(plugin, task);
        }

        /**
         * Replays the statistics message stored under crash_statis_report_msg, and nothing happens
         * when it is empty. The message is posted only when its version_name equals the current
         * version and CrashLogSender judges it to be from today. Either way it is cleared in
         * finally, so each stored message is tried at most once.
         */
        public static void resendStatisReports() {
            CrashLogSender sender = CrashLogSender.InstanceHolder.INSTANCE;
            String storedReport = CrashStatisStore.getPrefs().getString("crash_statis_report_msg", "");

            if (!TextUtils.isEmpty(storedReport)) {


                if (sender.gson == null) {
                    // The Gson instance is created lazily and kept on the sender for later calls.
                    sender.gson = new Gson();
                }

                // Declared outside the try so finally can read it. If parsing throws first, it
                // stays false and the delayed send is still scheduled.
                boolean isCaught = false;

                try {
                    LogFacade.info("CrashLogSender", "Resend Statis Crash message~");
                    Gson gson = sender.gson;
                    Map messages = gson.fromJson(storedReport, Map.class);


                    // The replayed copy is marked as not the first report before it is posted.
                    messages.put("crash_report_first", "false");

                    // isCaught is true only when is_catched_exception is the string "true",
                    // ignoring case. A non-String value throws and ends in the catch.
                    if (!messages.containsKey("is_catched_exception") || !Boolean.parseBoolean((String)messages.get("is_catched_exception"))) {
                        isCaught = false;
                    }else isCaught = true;

                    boolean versionMatched;
                    // A missing or different version drops the message. For example, stored "1.2"
                    // with current "1.3" is cleared without being posted.
                    if (!messages.containsKey("version_name") || !LogFileUtils.getVersionName().equals(messages.get("version_name"))) {
                            versionMatched = false;
                        }  else versionMatched = true;

                    CrashStat stat;
                    if (!versionMatched || !CrashLogSender.isReportFromToday(messages)) {

                        // not matched

                    } else {

                        stat = new CrashStat(messages);

                        postException(stat);
                    }

                } catch (Exception e) {
                    // A broken stored message is dropped below like a sent one.
                } finally {
                    // Cleared whether the message was posted, skipped or unparsable.
                    CrashStatisStore.saveStatisMsg("");

                    boolean hubReady = ApmHub.instance != null;

                    // A delayed send is scheduled 3000 ms later only when the hub exists, its
                    // level is release, and the message was not a caught exception.
                    if (hubReady)
                        if (ApmHub.getInstance().config.isRelease())
                            if (!isCaught) {
                                // lastSendTime is stamped just before the send task is queued.
                                sender.lastSendTime = System.currentTimeMillis();
                                ThreadUtils.postDelayed(sender.sendTask, 3000L);
                            }
                }

            }

        }

        /**
         * Returns null when the hub or the plugin is missing, instead of throwing.
         */
        public static CrashConfig getConfig() {
            CrashPlugin plugin = getInstanceOrNull();
            CrashConfig config = plugin != null ? plugin.config : null;
            return config;
        }
    }

    /**
     * Every CrashPluginAccess method is static, so they can be called without this instance.
     */
    public static final CrashPluginAccess accessor = new CrashPluginAccess();

}
