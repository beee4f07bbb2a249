/*
 * Lazily creates one process-wide HandlerScheduler bound to the main Looper.
 */
package app.scheduler;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

public final class SchedulerHolder {
  public static final AtomicReference<SchedulerHolder> instance = new AtomicReference<>();

  public final HandlerScheduler scheduler;

  public SchedulerHolder() {
    // Resolve the schedulers hook before the scheduler is created.
    z1.a_2.b.a();
    scheduler = new HandlerScheduler(Looper.getMainLooper());
  }

  public static HandlerScheduler getScheduler() {
    // Racing threads may each build a holder, but only the compareAndSet winner is kept; the
    // others loop and return the winner's scheduler.
    for (; ; ) {
      SchedulerHolder holder = instance.get();
      if (holder == null) {
        holder = new SchedulerHolder();
        if (!instance.compareAndSet(null, holder)) {
          continue;
        }
      }
      return holder.scheduler;
    }
  }
}
