/*
 * All state lives in one AtomicReference. A real action means still subscribed, the shared
 * EMPTY_ACTION marker means unsubscribed, and null means subscribed with nothing to run.
 */
package m2;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that runs its stored action at most once on the first unsubscribe, then reports
 * itself unsubscribed.
 */
public final class BooleanSubscription
  implements Subscription
{
  // Marker action stored once the subscription has been unsubscribed
  public static final Action0 EMPTY_ACTION = new Action0()
  {
    @Override
    public final void call() {}
  };
  public final AtomicReference<Action0> actionRef;
  
  public BooleanSubscription()
  {
    actionRef = new AtomicReference<>();
  }
  
  /**
   * A null action is never called, so unsubscribe only marks this instance.
   */
  public BooleanSubscription(Action0 action)
  {
    actionRef = new AtomicReference<>(action);
  }
  
  @Override
  public final boolean isUnsubscribed()
  {
    // A subscription made with the no-argument constructor reports false until unsubscribe swaps
    // in the marker.
    return actionRef.get() == EMPTY_ACTION;
  }
  
  @Override
  public final void unsubscribe()
  {
    Action0 current = actionRef.get();
    Action0 empty = EMPTY_ACTION;
    // Fast path: a repeat unsubscribe reads the marker and returns without writing.
    if (current != empty)
    {
      // getAndSet hands the stored action to exactly one caller even when several unsubscribe
      // concurrently.
      Action0 previous = actionRef.getAndSet(empty);
      // null comes from the no-argument constructor, and the marker means another thread won the
      // swap first.
      if ((previous != null) && (previous != empty)) {
        previous.call();
      }
    }
  }
}
