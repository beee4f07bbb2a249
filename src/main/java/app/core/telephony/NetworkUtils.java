/*
 * Caches connectivity and carrier information in static volatile fields with short time limits, so
 * frequent callers avoid repeated system-service queries. getNetworkInfo is the single point that
 * refreshes the cached NetworkInfo and the connected flag. getNetworkType turns the result into a
 * small numeric code, and isNetworkAvailable reads it through the cache. The broadcast receiver
 * forces a refresh of both operator and network state, then passes the new connected flag to an
 * optional listener.
 */
package app.core.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.device2.AppHelper;
import app.module.AppContext;
import kotlin.jvm.functions.Function1;

public final class NetworkUtils {

  /**
   * Starts true, so the first cache lifetime used is the longer 10-second one.
   */
  public static volatile boolean networkConnected = true;
  public static volatile long lastNetworkCheckTs;
  public static volatile NetworkInfo networkInfo;
  public static Function1<? super Boolean, kotlin.Unit> networkChangeListener;
  public static Context appContext;
  public static boolean receiverRegistered;
  /** When set, the stat sender sends without checking the network first. */
  public static volatile boolean skipNetworkCheck;

  /**
   * Empty at start, which forces the first getOperatorName call to query the system.
   */
  public static volatile String operatorName = "";
  public static volatile long lastOperatorCheckTs;

  /**
   * The operator is refreshed first, then the network with refresh forced, so the listener
   * receives a freshly computed networkConnected value.
   */
  public final static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      NetworkUtils.getOperatorName(context);
      NetworkUtils.getNetworkType(context, true);
      final Function1<? super Boolean, kotlin.Unit> listener = networkChangeListener;
      if (null != listener) {
        listener.invoke(NetworkUtils.networkConnected);
      }
    }
  };

  public static NetworkInfo getNetworkInfo(final Context ctx, final boolean refresh) {
    NetworkInfo info = null;
    if (null == ctx) {
      return null;
    }
    // A disconnected state expires sooner so that recovery is noticed quickly. Example: last check
    // at 0 ms while offline, a call at 6000 ms refetches, but the same call while online at 6000
    // ms reuses the cache.
    final long ttl = (networkConnected ? 10000 : 5000);
    if (refresh || System.currentTimeMillis() - lastNetworkCheckTs >= ttl) {
      try {
        final Object service = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or unexpected service yields null info rather than an exception.
        final ConnectivityManager connectivityManager = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        final NetworkInfo activeNetworkInfo = null == connectivityManager ? null : connectivityManager.getActiveNetworkInfo();
        networkInfo = activeNetworkInfo;
        lastNetworkCheckTs = System.currentTimeMillis();
        info = activeNetworkInfo;
      } catch (final Throwable t) {
        // On failure neither the cache nor the timestamp changes, and info stays null, so the flag
        // below becomes false.
        AppHelper.logException(t);
      }
    } else {
      info = networkInfo;
    }

    // Runs on the cached path too, so the flag always matches what is returned; null info counts
    // as disconnected.
    networkConnected = (null == info ? false : info.isConnected());
    return info;
  }

  /** Whether the active network is connected (the app context stands in until appContext is set). */
  public static boolean isNetworkAvailable() {
    // Falls back to the global app context when no context has been stored.
    final NetworkInfo info = getNetworkInfo(appContext != null ? appContext : AppContext.getContext(), false);
    return info != null && info.isConnected();
  }

  public static int getNetworkType(final Context ctx, final boolean refresh) {
    final NetworkInfo networkInfo = getNetworkInfo(ctx, refresh);
    if (null != networkInfo) {
      // Codes: 0 unknown, 1 2G, 2 3G, 3 Wi-Fi, 4 4G, 5 5G. Every mobile subtype returns inside the
      // inner switch, so it never falls into the Wi-Fi case; other network types reach the final
      // 0.
      switch (networkInfo.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
              return 2; // 3G
            case TelephonyManager.NETWORK_TYPE_NR:
              return 5; //5G
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
              return 1; // 2G
            case TelephonyManager.NETWORK_TYPE_LTE:
              return 4; // 4G
            default:
              return 0; //Unknown
          }
        case ConnectivityManager.TYPE_WIFI:
          return 3; // Wifi
      }
    }
    return 0;
  }

  public static final String getOperatorName(final Context ctx) {
    // Only a non-empty name is reused within 10 seconds; an empty result is queried again on every
    // call.
    if (operatorName.length() > 0 && System.currentTimeMillis() - lastOperatorCheckTs < 10000) {
      return operatorName;
    }
    try {
      final Object service = ctx.getSystemService(Context.TELEPHONY_SERVICE);
      final TelephonyManager telephonyMgr = service instanceof TelephonyManager ? (TelephonyManager) service : null;
      final String operator = null == telephonyMgr ? null : telephonyMgr.getNetworkOperator();
      // A missing service or a null operator is stored as an empty string, which keeps the cache
      // check above free of null.
      operatorName = (null == operator ? "" : operator);
      lastOperatorCheckTs = System.currentTimeMillis();
    } catch (final Exception e) {
      // On failure the previous name and timestamp stay in place and are returned.
      AppHelper.logException(e);
    }
    return operatorName;
  }
}
