/*
 * Routes broadcast registration and sending through the application's base context, so that
 * actions with an own prefix stay inside the app. Prefixes are added at run time. isOwn then
 * decides two things from them: the export flag used when registering, and whether an outgoing
 * intent is pinned to this package.
 */
package app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import app.module.AppContext;

/**
 * Register, send and unregister on the application's base context (the Application and activities
 * route their own calls here, so they must not be called back). Actions that start with a known
 * prefix are the app's own: sent only to this package and received only from it.
 */
public final class BroadcastHelper {

    /**
     * Copy-on-write set, so prefixes can be added while other threads iterate them in isOwn; a
     * prefix added twice is kept once.
     */
    private static final CopyOnWriteArraySet<String> prefixes = new CopyOnWriteArraySet<>();

    public static void addPrefixes(String... names) {
        for (String name : names) {
            prefixes.add(name);
        }
    }

    private static Context baseContext() {
        // AppContext.getApplication must already return the application before any method here is
        // called.
        return AppContext.getApplication().getBaseContext();
    }

    private static boolean isOwn(String action) {
        // A null action never counts as the app's own.
        if (action == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (action.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiverWithPermission(receiver, filter, null, null);
    }

    public static Intent registerReceiverWithPermission(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        Context context = baseContext();
        // Before API 33 the overload without an export flag is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, permission, handler);
        }
        // own starts false for a filter with no actions, so such a filter is registered exported.
        // A receiver is registered not exported only when every action matches a prefix. Example
        // with prefix app.: actions app.X and app.Y give not exported, and adding any foreign
        // action makes it exported.
        boolean own = filter.countActions() > 0;
        for (Iterator<String> it = filter.actionsIterator(); it.hasNext(); ) {
            own &= isOwn(it.next());
        }
        int flags = own ? Context.RECEIVER_NOT_EXPORTED : Context.RECEIVER_EXPORTED;
        return context.registerReceiver(receiver, filter, permission, handler, flags);
    }

    public static void sendBroadcast(Intent intent) {
        sendBroadcastWithPermission(intent, null);
    }

    public static void sendBroadcastWithPermission(Intent intent, String permission) {
        Context context = baseContext();
        // Only an intent with no package and no component is pinned, so an explicit target the
        // caller set is kept. The caller's intent object is changed in place.
        if (intent.getPackage() == null && intent.getComponent() == null && isOwn(intent.getAction())) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent, permission);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        baseContext().unregisterReceiver(receiver);
    }
}
