/*
 * Bundles the extraction session, a lazily resolved status reporter, the task queue and one
 * handler per task type, so the extraction loop run by TaskDispatcher can take tasks from the
 * queue and pass each to its handler. The looping flag lets only one such loop run at a time. When
 * a task fails, handleError runs a session operation for the failed session id and then releases
 * that session.
 */
package app.splitinstall2;

import android.util.Log;

import app.core.LazyValue;
import app.core.TaggedLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/** Holds the task handlers and state used by the extraction loop. */
public final class ExtractorLooper {

  public static final TaggedLogger logger = new TaggedLogger("ExtractorLooper");

  public final FileTaskHandler fileTaskHandler;
  public final DirectoryTaskHandler directoryTaskHandler;
  public final BundleTaskHandler bundleTaskHandler;
  public final MoveTaskHandler moveTaskHandler;
  public final PatchTaskHandler patchTaskHandler;
  public final TaskQueue taskQueue;
  public final ExtractionSession dispatcher;
  /**
   * The loop claims this flag with compareAndSet(false, true) before it starts and sets it back to
   * false when the queue gives no task. A caller that finds it already true returns at once.
   */
  public final AtomicBoolean looping;
  /**
   * Resolved only when a failure has to be reported, and then used to report that session id as
   * failed.
   */
  public final LazyValue<SessionStatusReporter> stateProvider;

  /** Constructs a new {@link ExtractorLooper}. */
  public ExtractorLooper(
      ExtractionSession dispatcher,
      LazyValue<SessionStatusReporter> stateProvider,
      FileTaskHandler fileTaskHandler,
      DirectoryTaskHandler directoryTaskHandler,
      BundleTaskHandler bundleTaskHandler,
      MoveTaskHandler moveTaskHandler,
      PatchTaskHandler patchTaskHandler,
      TaskQueue taskQueue) {
    this.dispatcher = dispatcher;
    this.stateProvider = stateProvider;
    this.fileTaskHandler = fileTaskHandler;
    this.directoryTaskHandler = directoryTaskHandler;
    this.bundleTaskHandler = bundleTaskHandler;
    this.moveTaskHandler = moveTaskHandler;
    this.patchTaskHandler = patchTaskHandler;
    this.taskQueue = taskQueue;
    this.looping = new AtomicBoolean(false);
  }

  /**
   * If execute throws an ExtractionException, releaseSession is skipped and the error is only
   * logged. The logged message comes from the original exception, not from the one caught here.
   */
  public final void handleError(int taskId, Exception exception) {
    try {
      dispatcher.execute(new SessionIdOperation(dispatcher, taskId, 0));
      dispatcher.releaseSession(taskId);
    } catch (ExtractionException e) {
      logger.log(Log.ERROR, "Error during error handling: %s", new Object[] {exception.getMessage()});
    }
  }
}
