/*
 * Forwards every broadcast it receives, with its context and intent unchanged, to the owning
 * updater's handleReceive.
 */
package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StateReceiver extends BroadcastReceiver {
    public final InstallStateUpdater owner;

    public StateReceiver(InstallStateUpdater owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        owner.handleReceive(context, intent);
    }
}
