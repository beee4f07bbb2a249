package app.core.telephony;

import android.os.Handler;
import android.os.Looper;

/**
 * This util handle main thread related operation.
 */
public final class MainThreadUtil {

  /**
   * create main thread handler
   */
  public final static r0.d_2 mainHandler;

  static {
    mainHandler = new r0.d_2<>(MainHandlerProvider.INSTANCE);
  }

  /**
   * Off the main thread the task is posted to the main-looper Handler and runs later. It never
   * runs on the calling thread.
   */
  public static void runOnMainThread(final z0.a_2<kotlin.Unit> task) {
    // If already main thread then use the current call frame to prevent execution order changed
    if (Looper.getMainLooper() == Looper.myLooper()) {
      task.a();
    } else {
      ((Handler) MainThreadUtil.mainHandler.a()).post(new Runnable() {
        @Override
        public void run() {
          task.a();
        }
      });
    }
  }
}
