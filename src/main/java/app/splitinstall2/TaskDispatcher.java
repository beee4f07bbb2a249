/*
 * A Runnable whose run chooses, by kind, how to read target and payload and which action to take.
 * Kinds 6 and 7, and any kind not listed, deliver a ResultTask's completion, error or result to a
 * ListenerEntry's listener. Kind 1 offers a Bundle to the extraction session and, if it is
 * accepted, drives the extraction loop until the queue is empty. Kind 2 forwards an Intent, kind 4
 * completes a task with a config delegate, kind 5 pushes an install state to listeners, and kind 0
 * dispatches an asset pack state. Each branch casts, so the caller must pair kind with matching
 * object types.
 */
package app.splitinstall2;

import android.content.Intent;
import android.os.Bundle;

import app.core.LazyValue;
import app.core.ListenerSet;
import app.install.InstallStateListener;
import app.config.ConfigLoader;
import app.config.ConfigSource;
import app.splitinstall.InstallSession;
import app.splitinstall.InstallSessionBroadcaster;
import app.splitinstall.InstallSessionState;
import app.tasks.CompleteListener;
import app.tasks.ErrorListener;
import app.tasks.ListenerEntry;
import app.tasks.ResultListener;
import app.tasks.ResultTask;
import app.tasks.ResultTaskSource;
import app.testing.FakeInstallManager;

import com.google.android.play.core.assetpacks.AssetPackState;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runnable that performs one of several deferred actions, selected by {@code kind}. */
public final class TaskDispatcher implements Runnable {

  public final Object target;
  public final Object payload;
  public final int kind;

  public TaskDispatcher(Object callback, Object statuses, int i) {
    kind = i;
    target = callback;
    payload = statuses;
  }

  /** Like the three-argument constructor, but takes the payload first and the target second. */
  public TaskDispatcher(Object statuses, Object callback, int i, int unused) {
    // Only the argument order differs from the other constructor. The fourth argument is ignored.
    kind = i;
    payload = statuses;
    target = callback;
  }

  private void notifyProgress() {
    // The listener is read and called while holding the entry's lock. A null listener means
    // nothing is delivered.
    synchronized (((ListenerEntry) payload).lock) {
      ListenerEntry entry = (ListenerEntry) payload;
      if (entry.listener != null) {
        ((CompleteListener) entry.listener).onComplete((ResultTask) target);
      }
    }
  }

  private void notifyStatusChange() {
    synchronized (((ListenerEntry) payload).lock) {
      ListenerEntry entry = (ListenerEntry) payload;
      if (entry.listener != null) {
        ((ErrorListener) entry.listener).onError(((ResultTask) target).getError());
      }
    }
  }

  private void notifyCompletion() {
    synchronized (((ListenerEntry) payload).lock) {
      ListenerEntry entry = (ListenerEntry) payload;
      if (entry.listener != null) {
        ((ResultListener) entry.listener).onResult(((ResultTask) target).getResult());
      }
    }
  }

  @Override
  public final void run() {
    // The default branch catches every value not listed, for example 8 or -1, and sends it to
    // notifyCompletion.
    switch (kind) {
      case 6:
        notifyProgress();
        return;
      case 7:
        notifyStatusChange();
        return;
      default:
        notifyCompletion();
        return;
      case 1:
        AssetPackController server = (AssetPackController) target;
        Bundle bundle = (Bundle) payload;

        ExtractionSession session = server.session;
        // If the operation returns false, the bundle is not accepted, no loop runs, and run simply
        // returns.
        boolean accepted = (boolean) session.execute(new SessionBundleOperation(session, bundle, 0));

        if (accepted) {
          ExtractorLooper looper = server.looper;
          LazyValue taskProvider = looper.stateProvider;
          ExtractorLooper.logger.log(3, "Run extractor loop", new Object[0]);
          AtomicBoolean lock = looper.looping;

          // Only the thread that switches the flag from false to true runs the loop. Others log
          // and leave (see the else branch).
          if (lock.compareAndSet(false, true)) {

            while (true) {
              CodedError task;

              try {
                task = looper.taskQueue.nextTask();
              } catch (ExtractionException ex) {
                ExtractorLooper.logger.log(6, "Error while getting next extraction task: %s", new Object[] {ex.getMessage()});
                task = null;
                // A negative session id leaves nothing to report, so the error is only logged.
                // Because task is null, the loop then clears the flag and ends.
                int errorCode = ex.sessionId;
                if (errorCode >= 0) {
                  SessionStatusReporter stateInstance = (SessionStatusReporter) taskProvider.get();
                  stateInstance.reportFailure(errorCode);
                  looper.handleError(errorCode, ex);
                }
              }

              // Clearing the flag before returning lets a later kind-1 dispatch start a new loop.
              if (task == null) {
                lock.set(false);
                return;
              }

              try {
                // Tasks are routed by their runtime type. A task of an unknown type is logged and
                // skipped, and the loop goes on.
                if (task instanceof FileTask) {
                  looper.fileTaskHandler.handle((FileTask) task);

                } else if (task instanceof DirectoryTask) {
                  looper.directoryTaskHandler.handle((DirectoryTask) task);

                } else if (task instanceof BundleTask) {
                  looper.bundleTaskHandler.handle((BundleTask) task);

                } else if (task instanceof MoveTask) {
                  looper.moveTaskHandler.handle((MoveTask) task);

                } else if (task instanceof PatchTask) {
                  looper.patchTaskHandler.handle((PatchTask) task);

                } else {
                  ExtractorLooper.logger.log(6, "Unknown task type: %s", new Object[] {task.getClass().getName()});

                }

              } catch (Exception exception) {
                // A failing task is logged, reported as failed under its own session id and passed
                // to handleError. The loop then continues with the next task instead of stopping.
                ExtractorLooper.logger.log(6, "Error during extraction task: %s", new Object[] {exception.getMessage()});
                SessionStatusReporter taskInstance = (SessionStatusReporter) taskProvider.get();
                int taskId = task.sessionId;
                taskInstance.reportFailure(taskId);
                looper.handleError(taskId, exception);
              }
            }
          } else {
            ExtractorLooper.logger.log(5, "runLoop already looping; return", new Object[0]);
          }
        }
        return;
      case 2:
        IntentForwarder manager = (IntentForwarder) target;
        Intent intent = (Intent) payload;
        // The handler is called with the context stored in the forwarder together with the intent
        // from the payload.
        manager.handler.handle(manager.context, intent);
        return;
      case 3:
        InstallSessionBroadcaster info = (InstallSessionBroadcaster) payload;
        InstallSession installSession = info.session;

        final app.httpstat.StatUtils stat = (app.httpstat.StatUtils) target;

        InstallSessionBroadcaster.updateSessions(null);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("session_id", 0);
        bundle2.putInt("status", 5);
        bundle2.putInt("error_code", 0);
        // Always ends in a NullPointerException.
        throw null;
      case 4:
        ConfigLoader loader = (ConfigLoader) target;
        ResultTaskSource taskSource = (ResultTaskSource) payload;
        // The task is completed one way or the other: with the delegate on success, or with
        // whatever Exception was thrown.
        try {
          ConfigSource delegate = loader.getOrCreateDelegate();
          ResultTask resultTask = (ResultTask) taskSource.task;
          resultTask.setResult(delegate);
        } catch (Exception ex) {
          ResultTask resultTask = (ResultTask) taskSource.task;
          resultTask.setException(ex);
        }
        return;
      case 5:
        FakeInstallManager r = (FakeInstallManager) payload;
        ListenerSet listeners = r.listeners;
        InstallSessionState d2 = (InstallSessionState) target;
        // Listeners are called in the set's iteration order while the set's monitor is held.
        synchronized (listeners) {
          for (InstallStateListener listener : (Set<InstallStateListener>) listeners.items) {
            listener.onStateUpdate(d2);
          }
        }
        return;
      case 0:
        AssetPackController assetPackManager = (AssetPackController) target;
        // The controller itself passes this state on to its registered listeners.
        assetPackManager.dispatchStateToListeners((AssetPackState) payload);
        return;
    }
  }
}
