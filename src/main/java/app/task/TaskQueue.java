/*
 * Queues TaskItems and drains them with one reusable Runnable on the handler in
 * AabConfig.HandlerHolder. scheduleTask runs the drain inline when the delay is 0 and the caller
 * is on that handler's thread, and posts it otherwise.
 */
package app.task;

import android.os.Handler;

import java.util.LinkedList;

import monitor.AabConfig;
import monitor.AabLog;

public final class TaskQueue {
  public static volatile TaskQueue instance;
  public final LinkedList<TaskItem> pendingTasks = new LinkedList();

  public Runnable drainTask;

  /**
   * Locks pendingTasks; the lock is reentrant, so the drain Runnable can call this while it holds
   * the same lock.
   */
  public static boolean hasPendingTasks(TaskQueue queue) {
      synchronized (queue.pendingTasks) {
          return !queue.pendingTasks.isEmpty();
      }
  }

  // 内部任务调度
  public final void scheduleTask(final int delay) {
      try {
          // Created once and reused so removeCallbacks can cancel an earlier post. It keeps the
          // delay from the first call only, so later calls do not change the delay value checked
          // inside run().
          if (drainTask == null) {
              drainTask = new Runnable() {
                  @Override
                  public void run() {
                      synchronized (pendingTasks) {
                          if (hasPendingTasks(TaskQueue.this)) {
                              TaskItem task = pendingTasks.poll();
                              if (task != null) {
                                  // TaskItem carries no work, so a polled item ends in a NullPointerException
                                  if (delay == 1200000) {
                                      throw null;
                                  }
                                  throw null;
                              }
                              // Reschedules after 1,200,000 ms (20 minutes) while items remain.
                              if (hasPendingTasks(TaskQueue.this)) {
                                  scheduleTask(1200000);
                              }
                          }
                      }
                  }
              };
          }
          Runnable task = this.drainTask;
          Handler handler = AabConfig.HandlerHolder.handler;
          // Removing first keeps at most one post of the drain pending.
          handler.removeCallbacks(task);
          if (delay == 0L && Thread.currentThread() == AabConfig.HandlerHolder.thread) {
              drainTask.run();
          } else {
              handler.postDelayed(drainTask, delay);
          }
      } catch (Exception e) {
          // Catches failures of an inline run only; a posted run throws on the handler thread
          // instead.
          AabLog.error("runTask() catch an exception.", e);
      }
  }

  public static final class TaskItem {
  }
}
