package app.core.telephony;

/**
 * Log message for no subscriptions change debugging
 *
 */
public final class NoSubscriptionsChangeLog extends a1.h_2 implements z0.a_2 {

  /**
   * The message is built only when a() runs, so it shows lastUpdatedTs at that moment.
   */
  public final static NoSubscriptionsChangeLog INSTANCE = new NoSubscriptionsChangeLog();

  @Override
  public final Object a() {
    return "No need subscriptions change, " + "lastUpdatedTs: " + SimInfoCache.lastUpdatedTs;
  }
}
