/*
 * Runs on whatever thread executes it. Kind 1 uses the upload manager singleton, registers a
 * receiver on the app context and loads pending records synchronously on that same thread.
 */
package app.task;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.log.LogFacade;
import app.module.AppContext;
import app.upload.LoadPendingCallable;
import app.upload.NetworkChangeReceiver;
import app.upload.UploadCacheChecker;
import app.upload.UploadRecordManager;
import sg.bigo.core.task.CallbackAdapter;

/**
 * Background work selected by kind. Kind 1 starts the upload SDK: marks it initialised, listens
 * for connectivity changes and loads the pending uploads from the database. Kind 4 is
 * GuideModule's service-DAU report; other kinds do nothing.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            UploadRecordManager mgr = UploadRecordManager.getInstance();
            // The flag is set before the receiver is registered and the records are loaded, so it
            // is already true while both of them run.
            UploadRecordManager.sdkInitialized = true;
            AppContext.getContext().registerReceiver(new NetworkChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            try {
                // Pending records are loaded first and then handed to the cache checker through
                // the adapter. A failure in either step is logged, and the task ends without
                // rethrowing.
                new CallbackAdapter(new UploadCacheChecker(mgr)).accept(new LoadPendingCallable(mgr).call());
            } catch (Exception e) {
                LogFacade.error("uploadfile", "load pending uploads failed", e);
            }
        } else if (kind == 4) {
            // Service DAU: reports whether the wallpaper was shown ("0501050").
            app.guide.GuideModule.reportWpShown();
        }
    }
}
