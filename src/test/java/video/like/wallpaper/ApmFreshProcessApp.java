/*
 * Clears, by direct assignment or reflection, the statics that the APM, crash, boot, log and
 * upload code keep between Robolectric tests, then runs GuideDeviceApp's startup. Order matters
 * here. The recording handler becomes the thread default before super.onCreate(), so startup sees
 * it as the current default. The listener is added only after super.onCreate(), on the hub that
 * startup leaves behind.
 */
package video.like.wallpaper;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apm.core.ApmHub;
import apm.listener.PluginEventListener;
import dfs.TokenManager;
import app.boot.BootMonitor;
import app.boot.BootTrace;
import app.crash.SessionState;
import app.crash3.CrashTags;
import app.log.XlogPrinter;
import app.lorridex.NativeLibResolver;
import app.module.AppContext;
import app.trace.ExitRecords;
import app.trace.LoopLogger;
import app.upload.UploadRecordManager;
import app.upload.UploadScheduler;
import app.util.LogFileUtils;
import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import plugin.PluginBase;
import plugin.StartupTask;
import xcrash.XCrash;

/**
 * The app (on the guide device) as a new process starts it: Robolectric keeps the statics of one test
 * for the next, so what a process holds only once (the APM hub, the crash handlers, the session flag,
 * the day's crash counts, the boot monitor's state, the listed native libraries, xCrash's one init,
 * the exit records read, the open xlog appender, the log upload's throttle, database and token) is set back to a fresh start before the app runs.
 * The system's own default handler, the one that ends the process, is {@link #systemHandler}; the
 * events the APM hub hands to its listeners are also kept in {@link #events}.
 */
public class ApmFreshProcessApp extends GuideDeviceApp {

    /**
     * One instance lasts for the whole class loader; onCreate clears its fields instead of
     * replacing it.
     */
    public static final RecordingHandler systemHandler = new RecordingHandler();

    /**
     * A copy-on-write list, so listener calls from other threads and reads by the test do not
     * conflict.
     */
    public static final List<StartupTask> events = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        ApmHub.instance = null;
        systemHandler.thread = null;
        systemHandler.throwable = null;
        // Installed before the app starts, so that any default handler read during startup is this
        // recorder.
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        SessionState.sessionActive = false;
        SessionState.firstReport = true;
        SessionState.sessionStartTime = 0L;
        CrashTags.reportedTags = null;
        BootTrace.isReported = false;
        BootTrace.bootFromActivity = true;
        BootMonitor.firstActivityShown = false;
        BootMonitor.bootActivityName = null;
        BootMonitor.bootDetected = false;
        LoopLogger.dispatchers.clear();
        NativeLibResolver.nativeLibNames = null;
        // Goes through setStatic, which turns a missing field or denied access into an
        // IllegalStateException.
        setStatic(XCrash.class, "initialized", false);
        // The new reader makes the same call the app makes, so the records are read again on first
        // use.
        readAgain(ExitRecords.latestRecordsLazy, () -> ExitRecords.getHistoricalExitInfo(
                (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE), LogFileUtils.getPackageName()));
        XlogPrinter.getInstance().openAppender(this, 4);
        resetUploadState();
        // Cleared before startup, so only this run's hub events are collected.
        events.clear();
        super.onCreate();
        // ApmHub.instance was nulled above, so this is the hub that startup left, not the previous
        // test's.
        ApmHub.getInstance().reporter.listeners.add(new PluginEventListener() {
            @Override
            public void onEvent(PluginBase plugin, StartupTask event) {
                events.add(event);
            }
        });
    }

    /** The log upload's throttle, retry manager and token, as a new process has them. */
    public static void resetUploadState() {
        UploadScheduler.lastXlogUploadTime = 0;
        UploadRecordManager.instance = null;
        TokenManager.token = "";
        TokenManager.tokenTimeMillis = -1;
    }

    /**
     * Writes a static field by name, private ones included, through setAccessible; passing null as
     * the target is what makes it static.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A process reads the system's exit records once; the next process reads them again. Kotlin's
     * lazy drops its reader once it has run, so it is given one that reads as the app's does.
     */
    private static void readAgain(Lazy<?> lazy, Function0<?> reader) {
        try {
            // Works on the private _value and initializer fields of Kotlin's lazy; putting the
            // UNINITIALIZED_VALUE sentinel back in _value makes the next access run the
            // initializer again. A Lazy without these fields fails startup with
            // IllegalStateException.
            Field value = lazy.getClass().getDeclaredField("_value");
            value.setAccessible(true);
            // The sentinel is internal to Kotlin, so it is reached by class name and its INSTANCE
            // field.
            value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null));
            Field initializer = lazy.getClass().getDeclaredField("initializer");
            initializer.setAccessible(true);
            // The initializer is replaced too, because the used one is no longer there to run.
            initializer.set(lazy, reader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands for the system's handler that kills the process: it records what reached it. */
    public static final class RecordingHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Volatile, because the handler runs on the failing thread while the test reads on its
         * own.
         */
        public volatile Thread thread;
        public volatile Throwable throwable;

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            this.thread = thread;
            this.throwable = throwable;
        }
    }
}
