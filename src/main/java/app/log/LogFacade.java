/*
 * Static logger that sends every call straight to one LogDispatcher with the Android priority,
 * applying no level filter of its own. Unless the app is silent, the dispatcher holds the default
 * printer and the shared logcat printer. The xlog printer is always appended last, without a
 * chunking wrapper. Touching the class therefore triggers XlogPrinter.getInstance.
 */
package app.log;

import android.util.Log;

import java.util.ArrayList;

import app.module.AppContext;
import app.splitinstall2.LogDispatcher;

public final class LogFacade {

    public static LogDispatcher printers = new LogDispatcher(8);

    static
    {
        if (!AppContext.isSilent)
        {
            ((ArrayList) printers.value).add(DefaultPrinter.getInstance());
            if (AndroidLogPrinter.instance == null)
            {
                // Locks on the XlogPrinter class, as GlobalLogger does, so the shared
                // AndroidLogPrinter is created only once.
                synchronized (XlogPrinter.class)
                {
                    if (AndroidLogPrinter.instance == null)
                    {
                        AndroidLogPrinter.instance = new AndroidLogPrinter();
                    }
                }
            }
            ((ArrayList) printers.value).add(AndroidLogPrinter.instance);
        }
        ((ArrayList) printers.value).add(XlogPrinter.getInstance());
    }

    public static void debug(String tag, String msg) {
        printers.logMessage(Log.DEBUG, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        printers.logMessage(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        printers.logMessage(Log.ERROR, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        printers.logMessage(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        printers.logMessage(Log.WARN, tag, msg, null);
    }
}
