/*
 * Registers the receiver for connectivity broadcasts on the given application context, then seeds
 * its connected flag and network type, mapping type 4 to 3, so later broadcasts are compared
 * against the current state.
 */
package app.httpstat;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.device2.AppHelper;

public final class NetworkRegistrar implements Runnable {
    public final Context context;
    public final NetworkReceiver receiver;

    @Override
    public final void run() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.receiver, intentFilter);
        this.receiver.connected = AppHelper.isNetworkConnected();
        int reportedNetworkType = AppHelper.getNetworkType();
        // type 4 is tracked the same as type 3
        this.receiver.networkType = reportedNetworkType == 4 ? 3 : reportedNetworkType;
    }

    /**
     * Keeps the application as the context used for registration.
     */
    public NetworkRegistrar(NetworkReceiver networkReceiver, Application application) {
        this.receiver = networkReceiver;
        this.context = application;
    }
}
