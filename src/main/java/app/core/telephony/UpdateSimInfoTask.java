/*
 * Reloads per-SIM details into SimInfoCache from the system subscription list and stamps the time
 * of the reload. Work happens under the SimInfoCache.instance lock, so overlapping submissions
 * from the subscription listener run one after another and the later one usually hits the time
 * limit. It needs READ_PHONE_STATE. Without it, or with no active subscriptions, the cache and
 * timestamp stay untouched. Every throwable is logged, and the task always returns Unit.
 */
package app.core.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device2.AppHelper;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.core.telephony.SimInfoCache.SimInfo;

/**
 * This task update the cached simInfo from OS.
 */
public final class UpdateSimInfoTask extends Lambda<kotlin.Unit> implements Function0<kotlin.Unit> {

  public final Context context;

  public UpdateSimInfoTask(final Context context) {
    super(0);
    this.context = context;
  }

  @Override
  public final kotlin.Unit invoke() {
    try {
      synchronized (SimInfoCache.instance) {
        // update at most once every 10 minutes
        if (SimInfoCache.lastUpdatedTs > 0L && System.currentTimeMillis() - SimInfoCache.lastUpdatedTs < 600000L) {
          // The message lambda is passed as is, so it is built only if debug logging evaluates it.
          AppHelper.logDebug(NoSubscriptionsChangeLog.INSTANCE);
        } else {
          final Object subscriptionService = this.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
          SubscriptionManager subscriptionManager = subscriptionService instanceof SubscriptionManager ? (SubscriptionManager) subscriptionService : null;
          List<SubscriptionInfo> subscriptionList = Collections.emptyList();
          // The permission is checked for this process and uid; if it is denied, the list stays
          // empty and the refresh is skipped.
          if (subscriptionManager != null && this.context.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid())
              == PackageManager.PERMISSION_GRANTED) {
            subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
          }
          // A null or empty list leaves lastUpdatedTs unchanged, so the next call tries again
          // instead of waiting ten minutes.
          if (subscriptionList != null && !subscriptionList.isEmpty()) {
            List<SimInfo> simInfos = new ArrayList<>();
            final Object telephonyService = this.context.getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyManager telephonyManager = telephonyService instanceof TelephonyManager ? (TelephonyManager) telephonyService : null;
            for (SubscriptionInfo info : subscriptionList) {
              SimInfo simInfo = new SimInfo();
              simInfo.slotIndex = info.getSimSlotIndex();
              // MCC and MNC are joined as decimal text; for example, 310 and 260 give "310260".
              simInfo.mccMnc = String.valueOf(info.getMcc()) + info.getMnc();
              // Per-subscription TelephonyManager needs API 24. Below that, or if it cannot be
              // created, simState stays -1 and networkOperator stays null.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TelephonyManager simTelephonyManager = null;
                if (telephonyManager != null) {
                  simTelephonyManager = telephonyManager.createForSubscriptionId(info.getSubscriptionId());
                }
                if (simTelephonyManager != null) {
                  simInfo.simState = simTelephonyManager.getSimState();
                  simInfo.networkOperator = simTelephonyManager.getNetworkOperator();
                }
              }
              simInfos.add(simInfo);
            }
            // The whole list reference is replaced, so readers holding the old list never see it
            // change.
            SimInfoCache.simInfoList = simInfos;
            // Stamped only after a successful rebuild, which starts the ten-minute window checked
            // above.
            SimInfoCache.lastUpdatedTs = System.currentTimeMillis();
            AppHelper.logDebug(UpdateSubscriptionsLog.INSTANCE);
          }
        }
      }
    } catch (final Throwable t) {
      AppHelper.logException(t);
    }
    return kotlin.Unit.INSTANCE;
  }
}
