/*
 * Sends Runnables either to the main thread, through one shared Handler on the main Looper, or to
 * a background executor. The handler lives in MainHandlerHolder, so it is created the first time a
 * main-thread method touches that class.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import app.async.AsyncExecutors;

public final class ThreadUtils {
    
    /**
     * Always queues, even when called on the main thread, so the action runs only after the
     * current message finishes.
     */
    public static void post(Runnable action) {
        MainHandlerHolder.mainHandler.post(action);
    }
    
    public static void runOnUiThread(Runnable action) {
        // Runs inline when already on the main thread, so the action completes before this method
        // returns; otherwise it is queued as in post.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            action.run();
        } else {
            MainHandlerHolder.mainHandler.post(action);
        }
    }
    
    public static void postDelayed(Runnable action, long delayMillis) {
        MainHandlerHolder.mainHandler.postDelayed(action, delayMillis);
    }

    public static Handler getHandler() {
        return MainHandlerHolder.mainHandler;
    }

    /** Runs the action on a background thread. */
    public static void execute(Runnable action) {
        AsyncExecutors.executor.execute(action);
    }
    
    
    /**
     * The JVM initializes this holder, and so creates the handler, on first access. Class
     * initialization is thread-safe, so only one handler is ever made.
     */
    public static final class MainHandlerHolder {
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    }
    
}
