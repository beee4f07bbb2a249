/*
 * Holds mutable global hooks for schedulers and for single, observable and flowable sources, plus
 * an error handler. Each field is volatile so a replacement is seen by every thread. reportError
 * sends failures to the handler and falls back to the thread's uncaught-exception handler.
 * onAssemble passes a source through the single hook when one is set.
 */
package app.core.rx;

import app.httpstat.StatUtils;
import hooks.AssemblyHook;
import hooks.FlowableHook;
import hooks.IoHook;
import hooks.SingleHook;
import app.device2.AppHelper;
import y1.l;

/**
 * Holds the global hooks and the error handler.
 */
public final class Plugins {

  public volatile static AppHelper errorHandler = new AppHelper();
  public volatile static StatUtils computationHandler = new StatUtils();
  public volatile static IoHook ioHandler = new IoHook();
  public volatile static AssemblyHook singleHandler = new AssemblyHook();
  public volatile static AppHelper newThreadHandler = new AppHelper();
  public volatile static StatUtils trampolineHandler = new StatUtils();
  public volatile static c2.c_2<y1.c_2, y1.c_2> onSingleHandler = new SingleHook();
  public volatile static c2.c_2<l.b_2, l.b_2> onObservableHandler = new PassThroughInterceptor();
  public volatile static c2.c_2<y1.a_2, y1.a_2> onFlowableHandler = new FlowableHook();

  /**
   * With no handler set, the error goes straight to the current thread's uncaught-exception
   * handler. A handler that returns normally ends the report.
   */
  public static void reportError(final Throwable error) {
    final AppHelper handler = Plugins.errorHandler;
    if (null != handler) {
      try {
        handler.invoke(error);
        return;
      } catch (final Throwable anotherError) {
        System.err.println("The onError handler threw an Exception. It shouldn't. => " + anotherError.getMessage());
        anotherError.printStackTrace();
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler eh = thread.getUncaughtExceptionHandler();
        // After the handler's own failure is reported, control leaves the catch and reaches the
        // code below, so the original error is reported as well.
        eh.uncaughtException(thread, anotherError);
      }
    }
    final Thread thread = Thread.currentThread();
    final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = thread.getUncaughtExceptionHandler();
    uncaughtExceptionHandler.uncaughtException(thread, error);
  }

  /**
   * A null hook means no interception: the source is returned as given.
   */
  public static c2.a_2 onAssemble(final c2.a_2 source) {
    final AssemblyHook hook = Plugins.singleHandler;
    if (null != hook) {
      return (c2.a_2) hook.c_5(source);
    }
    return source;
  }
}
