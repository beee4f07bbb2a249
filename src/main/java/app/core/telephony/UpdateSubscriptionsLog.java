package app.core.telephony;

/**
 * Log message for subscriptions update debugging
 *
 */
public final class UpdateSubscriptionsLog extends a1.h_2 implements z0.a_2 {

  /**
   * The message is built only when a() runs, so it shows lastUpdatedTs at that moment.
   */
  public final static UpdateSubscriptionsLog INSTANCE = new UpdateSubscriptionsLog();

  @Override
  public final Object a() {
    return "Update subscriptions changed, " + "lastUpdatedTs: " + SimInfoCache.lastUpdatedTs;
  }
}
