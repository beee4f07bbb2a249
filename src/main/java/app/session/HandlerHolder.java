package app.session;

import android.os.Handler;
import android.os.Looper;

import sg.bigo.sdk.stat.StatClient$e;

public final class HandlerHolder {
    public Runnable mRunnable;
    /**
     * Runnables posted here always run on the main thread, whichever thread built the holder.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public HandlerHolder() {
    }

    public HandlerHolder(StatClient$e runnable) {
        mRunnable = runnable;
    }
}
