/*
 * Broadcast receiver that, on any delivered broadcast, checks whether some network is connected
 * and, if so and the upload SDK is initialized, schedules a PendingUploadTask with a delay
 * argument of 2000. The intent is never inspected, and connectivity is read through the
 * application context rather than the context passed in. The receiver keeps no state between
 * broadcasts; the scheduled task does the actual upload work independently.
 */
package app.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.log.LogFacade;
import sg.bigo.core.task.AppExecutors;
import app.module.AppContext;

public final class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null manager leaves connected false.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null) {
            // check mobile, then wifi, then the active network
            NetworkInfo mobileInfo;
            try {
                // Each lookup has its own try, so a failing one falls through to the next.
                mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            } catch (Exception e) {
                Log.w("Utils", "get mobile network info failed", e);
                mobileInfo = null;
            }
            // Any single connected network is enough; each later lookup runs only when the earlier
            // ones found nothing connected.
            if (mobileInfo != null && mobileInfo.isConnected()) {
                connected = true;
            } else {
                NetworkInfo wifiInfo;
                try {
                    wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                } catch (Exception e) {
                    Log.w("Utils", "get wifi network info failed", e);
                    wifiInfo = null;
                }
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    connected = true;
                } else {
                    // Fallback for networks that are neither the mobile nor the wifi type;
                    // starting from null means a throwing lookup leaves it unset and not
                    // connected.
                    NetworkInfo activeInfo = null;
                    try {
                        activeInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (Exception e) {
                        Log.w("Utils", "get active network info failed", e);
                    }
                    if (activeInfo != null && activeInfo.isConnected()) {
                        connected = true;
                    }
                }
            }
        }
        // When nothing is connected, the broadcast is ignored and no work is scheduled.
        if (connected) {
            // Without an initialized SDK no task is scheduled, and nothing retries until the next
            // broadcast arrives.
            if (!UploadRecordManager.isSdkInitialized()) {
                LogFacade.warn("uploadfile", "NetworkChangedReceiver, the sdk not init");
                return;
            }
            // Every connected broadcast schedules a new task, so several broadcasts in quick
            // succession queue several runs.
            AppExecutors.get().schedule(2000, new PendingUploadTask());
        }
    }
}
