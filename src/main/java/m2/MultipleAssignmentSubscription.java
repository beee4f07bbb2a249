package m2;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;
import rx.internal.subscriptions.Unsubscribed;

public final class b_2
  implements Subscription
{
  public final SequentialSubscription b = new SequentialSubscription();
  
  /**
   * Replaces the held subscription without unsubscribing the old one; once this holder is
   * unsubscribed, the new one is unsubscribed at once instead.
   */
  public final void c(Subscription subscription)
  {
    if (subscription == null) {
      throw new IllegalArgumentException("Subscription can not be null");
    }
    AtomicReference state;
    Subscription current;
    // Retries when another thread changes the slot between read and swap.
    do
    {
      state = b;
      current = (Subscription)state.get();
      if (current == Unsubscribed.INSTANCE)
      {
        subscription.unsubscribe();
        return;
      }
    } while (!state.compareAndSet(current, subscription));
  }
  
  @Override
  public final boolean isUnsubscribed()
  {
    return b.isUnsubscribed();
  }
  
  @Override
  public final void unsubscribe()
  {
    b.unsubscribe();
  }
}
