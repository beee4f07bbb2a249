package m2;

import rx.Subscription;

public final class c_2
{
  public static final a_2 a = new a_2();
  
  /**
   * Shared subscription that always reports unsubscribed and ignores unsubscribe.
   */
  public static final class a_2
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
