package app.core.telephony;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Log message for no subscriptions change debugging
 *
 */
public final class NoSubscriptionsChangeLog extends Lambda<String> implements Function0<String> {

  /**
   * The message is built only when invoke() runs, so it shows lastUpdatedTs at that moment.
   */
  public final static NoSubscriptionsChangeLog INSTANCE = new NoSubscriptionsChangeLog();

  public NoSubscriptionsChangeLog() {
    super(0);
  }

  @Override
  public final String invoke() {
    return "No need subscriptions change, " + "lastUpdatedTs: " + SimInfoCache.lastUpdatedTs;
  }
}
