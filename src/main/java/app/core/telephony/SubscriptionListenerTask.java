/*
 * Registers a subscription-change listener with the system SubscriptionManager. On each change the
 * listener submits an UpdateSimInfoTask to the given runner. The listener is fired once right
 * after registration to fill the cache immediately. The outcome is recorded in
 * SimInfoCache.listenerRegistered, and failures are logged instead of thrown.
 */
package app.core.telephony;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.util.Log;

import logging.LogPrinter;
import app.session.ScheduledTaskRunner;
import app.device2.AppHelper;

public final class SubscriptionListenerTask implements Runnable {

  public final Context context;
  public final ScheduledTaskRunner runner;

  public SubscriptionListenerTask(final Context context, final ScheduledTaskRunner runner) {
    this.context = context;
    this.runner = runner;
  }

  @Override
  public final void run() {
    try {
      // The listener and the tasks it submits capture the application context, not the context
      // passed in.
      final Context ctx = this.context.getApplicationContext();
      final SubscriptionManager.OnSubscriptionsChangedListener listener = new SubscriptionManager.OnSubscriptionsChangedListener() {

        @Override
        public final void onSubscriptionsChanged() {
          SubscriptionListenerTask.this.runner.submit(new UpdateSimInfoTask(ctx));
        }
      };
      final Object subscriptionService = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
      if (subscriptionService instanceof SubscriptionManager) {
        ((SubscriptionManager) subscriptionService).addOnSubscriptionsChangedListener(listener);
        // An immediate call, so the SIM cache is filled without waiting for the first system
        // callback.
        listener.onSubscriptionsChanged();
      }
      // Also set when the service is not a SubscriptionManager and nothing was registered.
      SimInfoCache.listenerRegistered = true;
    } catch (final Throwable e) {
      // Logs through the shared stat logger when it exists, otherwise through Android's Log under
      // the "StatClient" tag.
      final LogPrinter printer = AppHelper.statLogger;
      if (null != printer) {
        printer.warn("DualSimInfoUtil init addOnSubscriptionsChangedListener Error: " + e);
      } else {
        Log.e("StatClient", "DualSimInfoUtil init addOnSubscriptionsChangedListener Error: " + e);
      }
      SimInfoCache.listenerRegistered = false;
    }
  }
}
