/*
 * Lets a Runnable be used where a Callable is needed by running it and returning null.
 */
package sg.bigo.core.task;

import java.util.concurrent.Callable;

public final class RunnableCallable implements Callable {
  public final Runnable task;

  public RunnableCallable(Runnable task) {
    this.task = task;
  }

  @Override
  public final Object call() throws Exception {
    task.run();
    return null;
  }
}
