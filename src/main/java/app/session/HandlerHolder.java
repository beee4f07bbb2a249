/*
 * Pairs an optional Runnable with a Handler bound to the main looper, so work posted through this
 * handler runs on the main thread.
 */
package app.session;

import android.os.Handler;
import android.os.Looper;

public final class HandlerHolder {
    public Runnable task;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public HandlerHolder() {
    }

    public HandlerHolder(Runnable runnable) {
        task = runnable;
    }
}
