/*
 * Keeps a broadcast receiver registered on the stored context for as long as the registered flag
 * is set or at least one listener is present. registerListener, unregisterListener and
 * setRegistered each change that state under the instance lock and then call updateRegistration,
 * which either registers a new StateReceiver or unregisters the current one. Broadcasts arrive
 * through StateReceiver at the subclass's handleReceive, and notifyListeners hands a state to
 * every listener.
 */
package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;

import playcore.PlayCoreLogger;

public abstract class InstallStateUpdater<StateT> {
    public final HashSet listeners;
    public StateReceiver receiver;
    public final IntentFilter filter;
    public final Context context;
    public final PlayCoreLogger logger;
    public volatile boolean registered;

    public InstallStateUpdater(PlayCoreLogger logger, IntentFilter filter, Context context) {
        super();
        this.listeners = new HashSet();
        this.receiver = null;
        this.registered = false;
        this.logger = logger;
        this.filter = filter;
        // Prefers the application context so the receiver is not tied to a short-lived component;
        // if it is null, the given context is kept.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }

        this.context = context;
    }

    public final synchronized void registerListener(StateListener<StateT> listener) {
        PlayCoreLogger logger = this.logger;
        logger.log(4, "registerListener", new Object[0]);
        if (listener == null) {
            throw new NullPointerException("Registered Play Core listener should not be null.");
        }

        this.listeners.add(listener);
        this.updateRegistration();
    }

    public final synchronized void unregisterListener(StateListener<StateT> listener) {
        this.logger.log(4, "unregisterListener", new Object[0]);
        if (listener == null) {
            throw new NullPointerException("Unregistered Play Core listener should not be null.");
        }

        this.listeners.remove(listener);
        this.updateRegistration();
    }

    public abstract void handleReceive(Context context, Intent intent);

    public final synchronized void notifyListeners(StateT state) {
        // Iterates over a copy, so a listener that registers or unregisters itself inside
        // onStateUpdate cannot break the loop with a ConcurrentModificationException.
        Iterator iterator = new HashSet(this.listeners).iterator();
        while (iterator.hasNext()) {
            ((StateListener) iterator.next()).onStateUpdate(state);
        }
    }

    public final synchronized void setRegistered(boolean registered) {
        this.registered = registered;
        this.updateRegistration();
    }

    /**
     * Not synchronized itself; the three callers here call it while holding the instance lock.
     */
    public final void updateRegistration() {
        // Registers only when no receiver exists yet, so repeated calls never register twice.
        if (((this.registered) || !(this.listeners.isEmpty())) && this.receiver == null) {
            StateReceiver stateReceiver = new StateReceiver(this);
            this.receiver = stateReceiver;
            this.context.registerReceiver(((BroadcastReceiver) stateReceiver), this.filter);
        }

        // Unregisters only when the flag is clear and no listeners remain; e.g. removing the last
        // listener with the flag false drops the receiver, while a true flag keeps it even with
        // zero listeners.
        if (!(this.registered)) {
            if (!(this.listeners.isEmpty())) {
                return;
            }

            if (this.receiver != null) {
                this.context.unregisterReceiver(((BroadcastReceiver) this.receiver));
                this.receiver = null;
            }
        }
    }
}
