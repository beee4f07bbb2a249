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
import app.crash3.NativeCrashPlugin;
import app.crash3.ResourceDumpPlugin;
import app.crash3.UncaughtCrashHandler;
import app.lorridex.CrashLogSender;
import app.lorridex.CrashStatisStore;
import app.device2.AppHelper;
import app.log.GlobalLogger;
import app.log.LogFacade;
import apm.core.ApmHub;
import app.module.AppContext;
import app.util.LogFileUtils;
import app.util.ThreadUtils;
import com.google.gson.Gson;
import plugin.PluginBase;
import plugin.StartupTask;
import kotlin.Unit;
import app.async.AsyncExecutors;
import app.task.DelayedTasks;
import xcrash.Errno;
import xcrash.XCrash;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Installs Java and native crash handling when the host calls isAvailable. Both handlers are built
 * from this plugin in the constructor.
 */
public final class CrashPlugin extends PluginBase {
    public final CrashConfig config;
    public final ResourceDumpPlugin javaCrashHandler;
    public final NativeCrashPlugin nativeCrashHandler;

    /** True when xCrash (native crash and ANR handlers) is up. */
    public static volatile boolean xcrashReady;

    @Override
    public final boolean isAvailable(Context context) {
        // Off the main thread, init throws unless the APM mode is 2. In mode 2 the misuse is
        // posted as a caught Java crash and init continues.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            GlobalLogger.error("CrashPlugin", "CrashPlugin should be init in main thread as soon as possible");
            IllegalStateException exception = new IllegalStateException("CrashPlugin should be init in main thread as soon as possible");
            if (ApmHub.getInstance().config.level != 2) {
                throw exception;
            }
            CrashPlugin crashPlugin = CrashPluginAccess.getInstanceOrNull();
            if (crashPlugin == null) {
                GlobalLogger.error("CrashPlugin", "postCaughtException failed for Crash Plugin not setup yet!");
            } else {
                JavaCrashInfo stat = new JavaCrashInfo(exception, null, true);
                ReportTask task = new ReportTask(crashPlugin, stat);

                AsyncExecutors.executor.execute(task);
            }
        }
        boolean gg = SessionState.inForeground;

        AppContext.registerActivityCallbacks(new LifecycleTracker());

        ResourceDumpPlugin plugin = this.javaCrashHandler;

        // Read the current default handler before replacing it, so the new handler can pass
        // exceptions on to it. Reading it afterwards would return the new handler.
        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler crashHandler = new UncaughtCrashHandler(plugin, exceptionHandler);

        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        NativeCrashPlugin cplugin = this.nativeCrashHandler;

        GlobalLogger.info("CrashReport", "NativeCrashHandler init start");
        // dumpTime and crashTime bracket native init. Their difference is logged as the cost in
        // milliseconds.
        cplugin.dumpTime = SystemClock.uptimeMillis();

        CrashConfig crashConfig = cplugin.plugin.config;
        NativeSettings config = crashConfig.nativeConfig;
        XCrash.InitParameters params = new XCrash.InitParameters();
        params.disableJavaCrashHandler();
        params.enableNativeCrashHandler();
        params.setNativeDumpAllThreads(config.enabled);
        // A negative limit becomes 0, e.g. -1 gives 0, while 5 stays 5.
        params.setNativeDumpAllThreadsCountMax(config.limit >= 0 ? config.limit : 0);
        params.setNativeDumpAllThreadsWhiteList(config.includeLibs);
        params.setNativeCallback(cplugin);
        params.setPlaceholderCountMax(3);
        params.setPlaceholderSizeKb(512);
        // The ANR calculator is pointed at this config only when crashFlags.enabled is set.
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

        xcrashReady = XCrash.init(AppContext.getContext(), params) == Errno.OK;
        if (config.dumpEnabled) {
            ExistCrashCheckTask checkTask = new ExistCrashCheckTask(new AppHelper(), XCrash.getLogDir());
            AsyncExecutors.executor.execute(checkTask);
        }
        cplugin.crashTime = SystemClock.uptimeMillis();
        GlobalLogger.info("CrashReport", "NativeCrashHandler init end, cost: " + (cplugin.crashTime - cplugin.dumpTime));

        ScheduledThreadPoolExecutor executor = AsyncExecutors.executor;
        // The periodic check starts after 10000 ms, and the exit-info task after 30000 ms.
        ThreadUtils.postDelayed(DelayedTasks.periodicCheck, 10000L);

        AsyncExecutors.schedule(30000L, ExitInfoTask.instance);

        Unit diagnostics = Unit.INSTANCE;
        try {
            CrashConfig pluginConfig = CrashPluginAccess.getConfig();
            if (pluginConfig == null || !pluginConfig.exitInfoEnabled) {
                GlobalLogger.debug("DDAI", "Disable SystemExitInfo");
            } else {
                AsyncExecutors.schedule(10000L, new ExitInfoReporter());
            }

        } catch (Throwable t) {
            if (!AppContext.isDebug) {
                t.printStackTrace();
            }
        }


        return true;
    }

    public CrashPlugin(CrashConfig config) {
        super();
        this.config = config;
        this.javaCrashHandler = new ResourceDumpPlugin(this);
        this.nativeCrashHandler = new NativeCrashPlugin(this);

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
         * Throws when the hub does not exist yet or when CrashPlugin was not registered with it.
         */
        public static CrashPlugin requireInstance() throws IllegalStateException {

            if (ApmHub.instance == null) {
                throw new IllegalStateException("APM not initialize yet".toString());
            }

            CrashPlugin plugin = ApmHub.getInstance().getPlugin(CrashPlugin.class);

            if (plugin == null) {
                throw new IllegalStateException("did you forgot to use CrashPlugin in APM?".toString());
            }

            return plugin;
        }

        /**
         * Returns null instead of throwing in both of those cases.
         */
        public static CrashPlugin getInstanceOrNull() {
            ApmHub apm = ApmHub.instance;
            CrashPlugin pl;
            if (!(apm==null)) {
                pl = apm.getPlugin(CrashPlugin.class);

            }  else pl = null;

            return pl;
        }

        /**
         * Returns quietly before the hub exists, but still throws if the hub has no CrashPlugin.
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
         * Reposts a stored crash statistic message at most once, then clears it.
         */
        public static void resendStatisReports() {
            CrashLogSender statis = CrashLogSender.InstanceHolder.INSTANCE;
            String str = CrashStatisStore.getPrefs().getString("crash_statis_report_msg", "");

            // An empty or absent stored message means there is nothing to resend.
            if (!(TextUtils.isEmpty(str)==true)) {


                if (statis.sendLock == null) {
                    // The JSON collector is created lazily and kept on the sender for later calls.
                    statis.sendLock = new Gson();
                }

                boolean isReportFirst = false;

                try {
                    LogFacade.info("CrashLogSender", "Resend Statis Crash message~");
                    Gson collector = statis.sendLock;
                    Map messages = (Map)(collector.fromJson(str, Map.class));


                    // Resent messages are marked as not being the first report.
                    messages.put("crash_report_first", "false");

                    // isReportFirst is true only when is_catched_exception is the string "true",
                    // ignoring case. A non-String value throws and ends in the catch.
                    if (!(messages.containsKey("is_catched_exception") == true) || !(Boolean.parseBoolean((String)messages.get("is_catched_exception"))==true)) {
                        isReportFirst = false;
                    }else isReportFirst = true;

                    boolean versionMatched;
                    if (!(messages.containsKey("version_name") == true) || !(LogFileUtils.getVersionName().equals(messages.get("version_name"))==true)) {
                            versionMatched = false;
                        }  else versionMatched = true;

                    CrashStat stat;
                    // Only messages matching this app version and accepted by isReportFromToday
                    // are reposted. Others are dropped.
                    if (!(versionMatched == true) || !(CrashLogSender.isReportFromToday(messages)==true)) {

                        // not matched

                    } else {

                        stat = new CrashStat(messages);

                        postException(stat);
                    }

                } catch (Exception e) {
                    // A broken stored message is dropped below like a sent one.
                } finally {
                    // The stored message is cleared on every path, including parse failures, so a
                    // bad message is never retried.
                    CrashStatisStore.saveStatisMsg("");

                    boolean apm = ApmHub.instance != null;

                    // A delayed send is scheduled 3000 ms later only when the hub exists, its
                    // config is active, and the message was not a caught exception.
                    if (apm == true)
                        if (ApmHub.getInstance().config.isLevelTwo() == true)
                            if (!(isReportFirst == true)) {
                                statis.lastSendTime = System.currentTimeMillis();
                                ThreadUtils.postDelayed(statis.sendTask, 3000L);
                            }
                }

            }

        }

        public static CrashConfig getConfig() {
            CrashPlugin p = getInstanceOrNull();
            CrashConfig config = p != null ? p.config : null;
            return config;
        }
    }

    public static final CrashPluginAccess accessor = new CrashPluginAccess();

}
