/*
 * Provides one shared no-op subscription, UNSUBSCRIBED, whose state is fixed at unsubscribed.
 */
package m2;

import rx.Subscription;

public final class Subscriptions
{
  /**
   * A single instance serves every caller, since the class keeps no state.
   */
  public static final Unsubscribed UNSUBSCRIBED = new Unsubscribed();
  
  /**
   * Shared subscription that always reports unsubscribed and ignores unsubscribe.
   */
  public static final class Unsubscribed
    implements Subscription
  {
    @Override
    public final boolean isUnsubscribed()
    {
      return true;
    }
    
    @Override
    public final void unsubscribe() {}
  }
}
