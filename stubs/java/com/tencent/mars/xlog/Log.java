/*
 * Stand-in for the Java side of Mars xlog (com.tencent.mars.xlog), whose native appender cannot be had
 * here: only the members the app calls. Calls go to the installed LogImp (none until setLogImp).
 */
package com.tencent.mars.xlog;

public class Log {

    public interface LogImp {
        void logV(String tag, String msg);

        void logD(String tag, String msg);

        void logI(String tag, String msg);

        void logW(String tag, String msg);

        void logE(String tag, String msg);

        void logF(String tag, String msg);

        void appenderFlush(boolean isSync);
    }

    /**
     * While no LogImp is set, every call here is dropped; Mars xlog instead starts with a built-in
     * LogImp that passes messages to android.util.Log.
     */
    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void v(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logV(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logD(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logI(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logW(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logE(tag, msg);
        }
    }

    public static void f(String tag, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logF(tag, msg);
        }
    }

    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlush(isSync);
        }
    }
}
