/*
 * Forwards each log level to the matching android.util.Log call and returns that call's result.
 * Flushing does nothing. The instance field is a shared slot that the logger classes fill once,
 * using double-checked locking.
 */
package app.log;

import android.util.Log;

/**
 * Prints to the Android logcat.
 */
public final class AndroidLogPrinter implements LogPrinter {

    public static volatile AndroidLogPrinter instance;
    @Override public final int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    @Override public final int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    @Override public final int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }

    @Override public final int verbose(String tag, String msg) {
        return Log.v(tag, msg);
    }

    @Override public final int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override public final void flush() {

    }
}
