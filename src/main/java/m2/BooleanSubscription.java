package m2;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that runs its stored action at most once on the first unsubscribe, then reports
 * itself unsubscribed.
 */
public final class a_2
  implements Subscription
{
  // Marker action stored once the subscription has been unsubscribed
  public static final Action0 c = new Action0()
  {
    @Override
    public final void call() {}
  };
  public final AtomicReference<Action0> b;
  
  public a_2()
  {
    b = new AtomicReference<>();
  }
  
  /**
   * A null action is never called, so unsubscribe only marks this instance.
   */
  public a_2(Action0 action)
  {
    b = new AtomicReference<>(action);
  }
  
  @Override
  public final boolean isUnsubscribed()
  {
    return b.get() == c;
  }
  
  @Override
  public final void unsubscribe()
  {
    AtomicReference<Action0> actionRef = b;
    Action0 current = actionRef.get();
    Action0 empty = c;
    if (current != empty)
    {
      // getAndSet hands the stored action to exactly one caller even when several unsubscribe
      // concurrently.
      Action0 previous = actionRef.getAndSet(empty);
      if ((previous != null) && (previous != empty)) {
        previous.call();
      }
    }
  }
}
