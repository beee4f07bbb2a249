package app.core.telephony;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Log message for subscriptions update debugging
 *
 */
public final class UpdateSubscriptionsLog extends Lambda<String> implements Function0<String> {

  /**
   * The message is built only when invoke() runs, so it shows lastUpdatedTs at that moment.
   */
  public final static UpdateSubscriptionsLog INSTANCE = new UpdateSubscriptionsLog();

  public UpdateSubscriptionsLog() {
    super(0);
  }

  @Override
  public final String invoke() {
    return "Update subscriptions changed, " + "lastUpdatedTs: " + SimInfoCache.lastUpdatedTs;
  }
}
