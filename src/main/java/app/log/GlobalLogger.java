/*
 * Static logger that sends each message both to a shared LogDispatcher and, when the level passes
 * minLevel, to a chunking wrapper around the xlog printer. Loading the class builds that printer
 * through XlogPrinter.getInstance, which opens the native appender and starts its queue thread.
 * Unless the app is silent, the default and logcat printers are registered with the dispatcher
 * first.
 */
package app.log;

import android.util.Log;

import java.util.ArrayList;

import app.module.AppContext;
import app.splitinstall2.LogDispatcher;

public final class GlobalLogger {

    public static LogDispatcher printers = new LogDispatcher(8);

    public static ChunkedPrinter xlogPrinter;

    public static final int minLevel;

    static {
        // The AndroidLogPrinter singleton is created under the XlogPrinter class lock, the same
        // lock LogFacade uses, so both classes register the same object.
        if (!AppContext.isSilent) {
            ((ArrayList) printers.value).add(DefaultPrinter.getInstance());
            if (AndroidLogPrinter.instance == null) {
                synchronized (XlogPrinter.class) {
                    if (AndroidLogPrinter.instance == null) {
                        AndroidLogPrinter.instance = new AndroidLogPrinter();
                    }
                }
            }
            ((ArrayList) printers.value).add(AndroidLogPrinter.instance);
        }
        xlogPrinter = new ChunkedPrinter(XlogPrinter.getInstance());
        // Because minLevel is ERROR, only the two error methods pass their check. The debug and
        // info calls reach the dispatcher alone.
        minLevel = Log.ERROR;
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (minLevel <= Log.ERROR) {
            // xlog receives the message and the stack trace joined into one string, while the
            // dispatcher still gets them separately.
            xlogPrinter.error(tag,
                    new StringBuilder(128).append(msg).append("\n").append(Log.getStackTraceString(tr)).toString());
        }
        printers.logMessage(Log.ERROR, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        if (minLevel <= Log.DEBUG) {
            xlogPrinter.debug(tag, msg);
        }
        printers.logMessage(Log.DEBUG, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        if (minLevel <= Log.ERROR) {
            xlogPrinter.error(tag, msg);
        }
        printers.logMessage(Log.ERROR, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        if (minLevel <= Log.INFO) {
            xlogPrinter.info(tag, msg);
        }
        printers.logMessage(Log.INFO, tag, msg, null);
    }
}
