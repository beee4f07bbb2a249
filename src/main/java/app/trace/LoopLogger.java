/*
 * Installs one shared Printer on the main Looper. The Looper calls it before and after each
 * message it dispatches, and the printer passes the line to every registered callback.
 */
package app.trace;

import android.os.Looper;
import android.util.Printer;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands every main-looper dispatch log line to the registered callbacks.
 */
public final class LoopLogger {

    public interface ApplicationLogCallback {
        void onLogCallback(String message);
    }

    /**
     * Copy-on-write set: the printer iterates over a snapshot, so callbacks may remove themselves
     * while they are being called, and duplicate adds are ignored.
     */
    public static final CopyOnWriteArraySet<ApplicationLogCallback> dispatchers = new CopyOnWriteArraySet<>();

    private static final Printer printer = new Printer() {
        @Override
        public void println(String message) {
            for (ApplicationLogCallback callback : dispatchers) {
                callback.onLogCallback(message);
            }
        }
    };

    private LoopLogger() {
    }

    public static void start() {
        // Because removing the last callback clears the printer, start has to be called again
        // after that.
        Looper.getMainLooper().setMessageLogging(printer);
    }

    /** Stops the main-looper logging when the last callback is gone. */
    public static void removeListener(ApplicationLogCallback callback) {
        dispatchers.remove(callback);
        if (dispatchers.isEmpty()) {
            Looper.getMainLooper().setMessageLogging(null);
        }
    }
}
