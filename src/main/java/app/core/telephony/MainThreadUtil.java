package app.core.telephony;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * This util handle main thread related operation.
 */
public final class MainThreadUtil {

  /**
   * create main thread handler
   */
  public final static Lazy<Handler> mainHandler;

  static {
    mainHandler = LazyKt.lazy(MainHandlerProvider.INSTANCE);
  }

  /**
   * Off the main thread the task is posted to the main-looper Handler and runs later. It never
   * runs on the calling thread.
   */
  public static void runOnMainThread(final Function0<kotlin.Unit> task) {
    // If already main thread then use the current call frame to prevent execution order changed
    if (Looper.getMainLooper() == Looper.myLooper()) {
      task.invoke();
    } else {
      MainThreadUtil.mainHandler.getValue().post(new Runnable() {
        @Override
        public void run() {
          task.invoke();
        }
      });
    }
  }
}
