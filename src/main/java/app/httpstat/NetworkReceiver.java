/*
 * Listens for connectivity broadcasts and, when connectivity or the tracked network type changes,
 * schedules a task on a shared handler that marks every pending record of the stat manager
 * invalid. The stored connected flag and networkType hold the last seen state, seeded by
 * NetworkRegistrar. Each broadcast is compared with them, so repeats of the same state do nothing.
 * If no mobile, wifi or active network yet confirms a reconnect, the invalidation is delayed by
 * 500 ms instead of running at once.
 */
package app.httpstat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.device2.AppHelper;
import app.util.ThreadUtils;

import java.util.Iterator;

/**
 * Tracks connectivity and network type. On a real change, invalidateTask flags every record held by
 * source.
 */
public final class NetworkReceiver extends BroadcastReceiver {
    public final InvalidateTask invalidateTask = new InvalidateTask();
    public boolean connected;
    public int networkType;
    /**
     * Must be an HttpStatManager when set, since InvalidateTask casts it; while it is null the
     * task does nothing.
     */
    public StatSink source = null;

    private final class InvalidateTask implements Runnable {
        InvalidateTask() {
        }

        @Override
        public final void run() {
            if (NetworkReceiver.this.source != null) {
                boolean connected = NetworkReceiver.this.connected;
                Iterator<HttpStatRecord> iterator = ((HttpStatManager) NetworkReceiver.this.source).pendingStats.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().invalid = true;
                }
            }
        }
    }

    public NetworkReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean isConnectedNow;
        try {
            // EXTRA_NO_CONNECTIVITY set to true means disconnected.
            if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                isConnectedNow = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            } else {
                isConnectedNow = AppHelper.isNetworkConnected();
            }
        } catch (Exception e) {
            // When reading the state throws, the receiver assumes it is connected.
            e.printStackTrace();
            isConnectedNow = true;
        }
        int reportedNetworkType = AppHelper.getNetworkType();
        // type 4 is tracked the same as type 3
        int currentNetworkType = reportedNetworkType == 4 ? 3 : reportedNetworkType;
        if (this.connected != isConnectedNow || this.networkType != currentNetworkType) {
            this.connected = isConnectedNow;
            this.networkType = currentNetworkType;
            AppHelper.forwardDebug("NetworkReceiver", "network change, has connectivity ->" + isConnectedNow);
            // Drops any still-queued invalidation, so a burst of changes leaves at most one
            // pending run, from the latest change.
            ThreadUtils.getHandler().removeCallbacks(this.invalidateTask);
            boolean isConnectedStable = true;
            // isConnectedStable is cleared only for a connection; a disconnection keeps it true
            // and falls through to an immediate post.
            if (isConnectedNow) {
                isConnectedStable = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) AppHelper.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                // With no ConnectivityManager the flag stays false, so the invalidation is
                // delayed.
                if (connectivityManager != null) {
                    NetworkInfo info = null;
                    boolean mobileConnected = false;
                    try {
                        info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    } catch (Exception e) {
                        Log.w("Utils", "get mobile network info failed", e);
                    }
                    if (info != null) {
                        mobileConnected = info.isConnected();
                    }

                    // Checks mobile, then wifi, then the active network. The first one found
                    // connected counts as stable, and lookups that throw are logged and treated as
                    // not connected.
                    if (!mobileConnected) {
                        boolean wifiConnected = false;
                        info = null;
                        try {
                            info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        } catch (Exception e) {
                            Log.w("Utils", "get wifi network info failed", e);
                        }
                        if (info != null) {
                            wifiConnected = info.isConnected();
                        }

                        if (!wifiConnected) {
                            info = null;
                            try {
                                info = connectivityManager.getActiveNetworkInfo();
                            } catch (Exception e) {
                                Log.w("Utils", "get active network info failed", e);
                            }
                            boolean hasActive = false;
                            if (info != null) {
                                hasActive = info.isConnected();
                            }

                            isConnectedStable = hasActive;
                        } else {
                            isConnectedStable = true;
                        }
                    } else {
                        isConnectedStable = true;
                    }
                }
            }
            if (isConnectedNow) {
                if (!isConnectedStable) {
                    AppHelper.forwardDebug("NetworkReceiver", "network is not stabled yet");
                    // The delayed run does not recheck the network; it invalidates after 500 ms
                    // unless a later change removes it first.
                    ThreadUtils.getHandler().postDelayed(this.invalidateTask, 500);
                    return;
                }
            }
            ThreadUtils.getHandler().post(this.invalidateTask);
        }
    }
}
