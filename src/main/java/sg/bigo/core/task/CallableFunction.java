/*
 * Adapts a Callable to a value mapper whose map ignores its argument and returns the callable's
 * result.
 */
package sg.bigo.core.task;

import app.util.callback.ValueMapper;

import java.util.concurrent.Callable;

public final class CallableFunction implements ValueMapper {
  public final Callable callable;

  public CallableFunction(RunnableCallableAdapter callable) {
    this.callable = callable;
  }

  @Override
  public final Object map(Object source) {
    try {
      return callable.call();
    } catch (Exception e) {
      // Unchecked exceptions are rethrown unchanged; checked ones are wrapped in a
      // RuntimeException.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      if ((Object) e instanceof Error) {
        throw (Error) (Object) e;
      }
      throw new RuntimeException(e);
    }
  }
}
