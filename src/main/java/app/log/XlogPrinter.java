/*
 * Routes log messages to the native xlog library through a queue that one background thread
 * drains. getInstance builds the single instance and runs init, which opens the file appender,
 * retries native library installation after a link error, and starts the XLOG_QUEUE thread running
 * run. Each level method checks enabled and ensureLoaded, then enqueue stores a pooled LogEvent
 * carrying an xlog level code from 0 to 4. run takes events in arrival order, writes each at the
 * matching level and returns it to the pool.
 */
package app.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import app.guide.PathBuilder;
import app.module.AppContext;
import app.util.ProcessNameProvider;
import app.util.LogFileUtils;
import app.util.NativeLibLoader;
import nativelib.NativeLibInstaller;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes log events to xlog from a background queue thread.
 */
public final class XlogPrinter implements LogPrinter, Runnable {

    /**
     * Volatile so that double-checked locking in getInstance sees a fully initialized printer.
     */
    public static volatile XlogPrinter instance;
    /**
     * Every write and flush checks this flag. openAppender sets it to true.
     */
    public static volatile boolean enabled = true;

    /** Maps android log priorities to xlog levels. */
    public static final SparseIntArray levelMap;

    /**
     * Created with no capacity bound (Integer.MAX_VALUE), so offer succeeds and producers never
     * block.
     */
    public final LinkedBlockingQueue<LogEvent> queue;
    public static volatile boolean loaded = false;

    /**
     * Set after the first attempt whether or not it worked, so a failed load is not retried and
     * loaded stays false.
     */
    public static volatile boolean initAttempted = false;

    public static final Object lock;

    static{
        lock =  new Object();
        // Maps Android priorities VERBOSE through ERROR to xlog levels 0 through 4, the same codes that
        // enqueue and run use.
        levelMap = new SparseIntArray();
        levelMap.put(android.util.Log.VERBOSE, 0);
        levelMap.put(android.util.Log.DEBUG, 1);
        levelMap.put(android.util.Log.INFO, 2);
        levelMap.put(android.util.Log.WARN, 3);
        levelMap.put(android.util.Log.ERROR, 4);
    }

    public XlogPrinter()
    {
        this.queue = new LinkedBlockingQueue<>();
    }

    /**
     * Probes the native logger once; if that fails, loads the native libraries and probes again.
     */
    public static boolean ensureLoaded() {
        // Double-checked under lock so the native probe runs at most once across threads.
        if (!initAttempted) {
            synchronized (lock) {
                if (!initAttempted) {
                    try {
                        // Calls every level once. Any Throwable, such as a link error, sends
                        // control to the reload path.
                        Log.i("t", "t");
                        Log.v("t", "t");
                        Log.w("t", "t");
                        Log.e("t", "t");
                        Log.d("t", "t");
                        Log.f("t", "t");
                        loaded = true;
                    } catch (Throwable e) {
                        boolean reloaded;
                        try {
                            NativeLibLoader.loadNativeLibrary("stlport_shared");
                            NativeLibLoader.loadNativeLibrary("bigoxlog");

                            Log.i("t", "t");
                            Log.v("t", "t");
                            Log.w("t", "t");
                            Log.e("t", "t");
                            Log.d("t", "t");
                            Log.f("t", "t");
                            reloaded = true;
                        } catch (Throwable ignored) {
                            reloaded = false;
                        }
                        if (reloaded)
                        {
                            loaded = true;
                        }
                    }
                    initAttempted = true;
                }
            }
        }
        return loaded;
    }

    public final void enqueue(int level, String tag, String msg) {
        // A null from the pool just means no recycled event is free, so a fresh one is allocated.
        LogEvent event = LogEvent.POOL.acquire();
        if (event == null) {
            event = new LogEvent();
        }
        event.level = level;
        event.tag = tag;
        event.message = msg;
        this.queue.offer(event);
    }

    public final void init() {
        // Android priority INFO by default, or DEBUG only for a non-silent debug build.
        int logLevel = android.util.Log.INFO;
        if ((!AppContext.isSilent) && (AppContext.isDebug)) {
            logLevel = android.util.Log.DEBUG;
        }
        // Below Lollipop a link error is not caught and propagates out of init and getInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
           openAppender(AppContext.getContext(), logLevel);
        }
        else {
            try {
                openAppender(AppContext.getContext(), logLevel);
            } catch (UnsatisfiedLinkError linkError) {
                try {
                    NativeLibInstaller cppInstaller = new NativeLibInstaller();
                    cppInstaller.force = true;
                    cppInstaller.loadLibrary(AppContext.getContext(), "c++_shared");
                    NativeLibInstaller xlogInstaller = new NativeLibInstaller();
                    xlogInstaller.force = true;
                    xlogInstaller.loadLibrary(AppContext.getContext(), "bigoxlog");
                    openAppender(AppContext.getContext(), logLevel);
                } catch (Throwable t) {
                    android.util.Log.e("LogConfig", android.util.Log.getStackTraceString(t));
                }
            }
        }
        // The thread is started even if the retry path failed and only logged, so queued events
        // are still taken and recycled.
        new Thread(this, "XLOG_QUEUE").start();
    }

    public final void openAppender(Context context, int level) {
        if (context == null) {
            // A null context returns before any library loading, flag change or implementation
            // switch.
            return;
        }
        NativeLibLoader.loadNativeLibrary("c++_shared");
        NativeLibLoader.loadNativeLibrary("bigoxlog");
        // Setting enabled first means the checks below depend only on ensureLoaded.
        enabled = true;
        String processName = ProcessNameProvider.getProcessName();
        String prefix = LogFileUtils.getFilePrefix();
        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }
        StringBuilder builder = new StringBuilder().append(context.getExternalFilesDir(null));
        String separator = File.separator;
        String externalDir = PathBuilder.join(builder, separator, "xlog");
        String internalDir = context.getFilesDir() + separator + "xlog";
        // Example: prefix "p" and process "x:beta" give "p_beta". A process name without a colon
        // gives just the prefix.
        String logName = processName.indexOf(":") != -1 ? prefix + "_" + processName.substring(processName.indexOf(":") + 1) : prefix;
        // Only Android priorities VERBOSE to ERROR are accepted. levelMap turns, for example, INFO
        // into xlog level 2.
        if ((level >= android.util.Log.VERBOSE) && (level <= android.util.Log.ERROR) && (enabled) && (ensureLoaded())) {
            android.util.Log.i("coresdk", "set log level->" + level);
            Xlog.appenderOpen(levelMap.get(level), 0, internalDir, externalDir, logName, 0);
        } else {
            // Calls this printer's own error method, which queues the notice at level 4 only if
            // the native logger is loaded.
            error("coresdk", "invalid log level->" + level);
        }
        if ((enabled) && (ensureLoaded())) {
            Xlog.setConsoleLogOpen(false);
        }
        // Runs whenever the context is present, even when the level was rejected.
        Log.setLogImp(new Xlog());
    }

    public static XlogPrinter getInstance() {
        if (instance == null) {
            synchronized (XlogPrinter.class) {
                if (instance == null) {
                    // init finishes before the instance is published, so no caller obtains a
                    // printer whose queue thread has not started.
                    XlogPrinter printer = new XlogPrinter();
                    printer.init();
                    instance = printer;
                }
            }
        }
        return instance;
    }

    /**
     * Returns 1 once the message is queued. Returns 0 and drops the message when disabled or when
     * the native logger is unavailable.
     */
    @Override public final int info(String tag, String msg) {
        if ((enabled) && (ensureLoaded()))
        {
            enqueue(2, tag, msg);
            return 1;
        }
        return 0;
    }
    @Override public final int error(String tag, String msg) {
        if ((enabled) && (ensureLoaded()))
        {
            enqueue(4, tag, msg);
            return 1;
        }
        return 0;

    }
    @Override public final int warn(String tag, String msg) {
        if ((enabled) && (ensureLoaded()))
        {
            enqueue(3, tag, msg);
            return 1;
        }
        return 0;
    }
    @Override public final int verbose(String tag, String msg) {
        if ((enabled) && (ensureLoaded()))
        {
            enqueue(0, tag, msg);
            return 1;
        }
        return 0;
    }
    @Override public final int debug(String tag, String msg)
    {
        if ((enabled) && (ensureLoaded()))
        {
            enqueue(1, tag, msg);
            return 1;
        }
        return 0;
    }

    @Override public final void flush() {
        if ((enabled) && (ensureLoaded())) {
            // Flushes only the native appender. Events still waiting in the queue are not drained
            // first.
            Log.appenderFlush(true);
        }
    }

    @Override public final void run() {
        for (;;) {
            LogEvent event = null;
            try {
                // Blocks until an event arrives, so the thread idles without polling.
                event = queue.take();

                switch (event.level) {
                    case 0:
                        Log.v(event.tag, event.message);
                        break;
                    case 2:
                        Log.i(event.tag, event.message);
                        break;
                    case 3:
                        Log.w(event.tag, event.message);
                        break;
                    case 1:
                        Log.d(event.tag, event.message);
                        break;
                    case 4:
                        Log.e(event.tag, event.message);
                        break;
                    default:
                        // The finally block recycles the event before this exception leaves run.
                        throw new RuntimeException("invalid event:" + event.level + "," + event.tag + "," + event.message);
                }
            }
            catch (InterruptedException interrupted) {
                // The interrupt is only printed, and the loop waits again. event is still null
                // here, so nothing is recycled.
                interrupted.printStackTrace();
            }
            finally {
                if (event != null) {
                    // Returns the event to the pool with its old fields set. The next enqueue
                    // overwrites all three.
                    event.recycle();
                }
            }
        }
    }
}
