/*
 * Runs actions on the thread of a given Looper by posting them to one Handler. a() gives out a
 * HandlerWorker. The worker wraps each action in a ScheduledAction and posts it as a Message
 * tagged with the worker itself. Cancelling the worker therefore removes all of its pending
 * messages at once, while each returned ScheduledAction can still be cancelled on its own.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import b2.d_2;

import java.util.concurrent.TimeUnit;

import app.core.rx.h_2;

import subscriptions.c_2;

import y1.f_2;
import y1.q_2;

final public class HandlerScheduler extends f_2 {
  public final Handler handler;

  public HandlerScheduler(Looper looper) {
    handler = new Handler(looper);
  }

  @Override
  public a_2 a() {
    // Every worker shares this scheduler's single Handler, so all of them run on the same Looper
    // thread.
    return new HandlerWorker(handler);
  }

  public static final class HandlerWorker extends a_2 {
    public final Handler handler;
    public final z1.b_2 runtimeHooks;

    public volatile boolean cancelled;

    public HandlerWorker(Handler handler) {
      this.handler = handler;
      this.runtimeHooks = z1.a_2.b.a();
    }

    @Override
    public boolean a() {
      return cancelled;
    }

    @Override
    public void b() {
      cancelled = true;
      // Drop all pending messages posted by this worker.
      handler.removeCallbacksAndMessages(this);
    }

    @Override
    public q_2 c(c2.a_2 action) {
      // A zero delay queues the message for a later turn of the Looper; it does not run the action
      // inline.
      return d(action, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public q_2 d(c2.a_2 action, long delay, TimeUnit unit) {
      // A cancelled worker returns c_2.a without posting anything.
      if (cancelled) {
        return c_2.a;
      }

      ScheduledAction scheduledAction = new ScheduledAction(action, handler);
      // Message.obtain with a Runnable makes it the message callback, so the Handler calls
      // ScheduledAction.run when the message is delivered.
      Message message = Message.obtain(handler, scheduledAction);
      message.obj = this; // Used as token for batch unsubscription.

      // The delay is converted to milliseconds, so 2 SECONDS becomes 2000 and any sub-millisecond
      // part is truncated.
      handler.sendMessageDelayed(message, unit.toMillis(delay));

      // Re-check state after adding to avoid negating a concurrent call to b().
      if (cancelled) {
        handler.removeCallbacks(scheduledAction);
        return c_2.a;
      }
      return scheduledAction;
    }
  }

  public static final class ScheduledAction implements Runnable, q_2 {
    public final c2.a_2 action;
    public final Handler handler;
    public volatile boolean cancelled;

    public ScheduledAction(c2.a_2 action, Handler handler) {
      this.action = action;
      this.handler = handler;
    }

    @Override public void run() {
      try {
        action.call();
      } catch (Throwable e) {
        // The wrapper message depends on whether the thrown value is a d_2; either way the
        // original is kept as the cause.
        Throwable error = e instanceof d_2
            ? new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e)
            : new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
        // Look up the global error handler before rethrowing.
        h_2.f.b();
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
      }
    }

    @Override public boolean a() {
      return cancelled;
    }

    @Override public void b() {
      cancelled = true;
      // This removes only messages whose callback is this runnable; other actions of the same
      // worker stay queued.
      handler.removeCallbacks(this);
    }
  }
}
