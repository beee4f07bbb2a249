/*
 * Tracks connectivity and tells the static listener about each change. registerNetworkReceiver
 * first seeds the cached flag from the active network. On Lollipop and later it then registers a
 * ConnectivityManager callback: the default-network one from Nougat on, else a request for
 * internet-capable networks. Before Lollipop it registers a CONNECTIVITY_ACTION broadcast receiver
 * instead. Both routes feed onChanged, which compares with the cached flag.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import app.common.BroadcastHelper;
import app.log.LogFacade;
import app.module.AppContext;
import func.Mapper;

/**
 * Tells listener when the network becomes available (true) or is lost (false). Only changes are
 * told: the callback's first "available" for a network that was already up is not.
 */
public final class NetworkStatusUtil {

    public static final NetworkStatusUtil INSTANCE = new NetworkStatusUtil();

    /**
     * Volatile so a listener set on one thread is seen by the callback threads; while it is null,
     * changes only update the flag.
     */
    public static volatile Mapper<Boolean, Object> listener;

    /**
     * Set after a successful callback registration; stays null before Lollipop or when registering
     * throws.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Set only on the pre-Lollipop path, after the receiver has been registered.
     */
    public static BroadcastReceiver receiver;

    /**
     * Last state reported, or the value seeded at registration; onChanged drops any call that
     * matches it.
     */
    private static volatile boolean available;

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static void onChanged(boolean nowAvailable) {
        // Example: registration seeds true, and the callback's first onAvailable then finds true
        // == true and returns without calling the listener.
        if (available == nowAvailable) {
            return;
        }
        available = nowAvailable;
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never invoked as null.
        Mapper<Boolean, Object> current = listener;
        if (current != null) {
            current.apply(nowAvailable);
        }
    }

    public static void registerNetworkReceiver() {
        try {
            // Seeded before registering, so a network that is already up does not produce a
            // change.
            available = isNetworkAvailable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager manager = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        onChanged(true);
                    }

                    @Override
                    public void onLost(Network network) {
                        onChanged(false);
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.registerDefaultNetworkCallback(callback);
                } else {
                    manager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
                }
                networkCallback = callback;
            } else {
                BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The broadcast's extras are not read; availability is read again from the
                        // active network.
                        onChanged(isNetworkAvailable());
                    }
                };
                BroadcastHelper.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                receiver = connectivityReceiver;
            }
        } catch (Exception e) {
            // Any failure is only logged; the flag keeps its seeded value and no change is
            // reported.
            LogFacade.error("NetworkStatusUtil", "failed to registerNetworkReceiver", e);
        }
    }
}
