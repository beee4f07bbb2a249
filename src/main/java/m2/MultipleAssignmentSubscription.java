/*
 * Holds one replaceable subscription in a SequentialSubscription slot. set swaps a new
 * subscription in with a compare-and-set loop, while isUnsubscribed and unsubscribe simply
 * delegate to the slot. Once the slot holds Unsubscribed.INSTANCE, set unsubscribes its argument
 * instead of storing it.
 */
package m2;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;
import rx.internal.subscriptions.Unsubscribed;

public final class MultipleAssignmentSubscription
  implements Subscription
{
  /**
   * set reads and swaps this object directly as an AtomicReference, so it must stay the one slot
   * for the life of the holder.
   */
  public final SequentialSubscription state = new SequentialSubscription();
  
  /**
   * Replaces the held subscription without unsubscribing the old one; once this holder is
   * unsubscribed, the new one is unsubscribed at once instead.
   */
  public final void set(Subscription subscription)
  {
    // Null is refused before the loop, so the slot never holds null.
    if (subscription == null) {
      throw new IllegalArgumentException("Subscription can not be null");
    }
    AtomicReference slot;
    Subscription current;
    // Retries when another thread changes the slot between read and swap.
    do
    {
      slot = state;
      current = (Subscription)slot.get();
      if (current == Unsubscribed.INSTANCE)
      {
        // The newcomer is never stored here, so it cannot outlive the holder.
        subscription.unsubscribe();
        return;
      }
    } while (!slot.compareAndSet(current, subscription));
  }
  
  @Override
  public final boolean isUnsubscribed()
  {
    return state.isUnsubscribed();
  }
  
  @Override
  public final void unsubscribe()
  {
    state.unsubscribe();
  }
}
