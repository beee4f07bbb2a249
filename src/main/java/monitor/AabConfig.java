/*
 * Holds a fixed mode value and a lazily created background handler thread for delayed work.
 */
package monitor;

import android.os.Handler;
import android.os.HandlerThread;

import app.module.AppContext;

public final class AabConfig {
  public static final int mode;
  static {
    mode = 0;
    AppContext.getApplication().getPackageName();
    AppContext.getApplication().getPackageName();
    AppContext.getApplication().getPackageName();
  }


  public static final class HandlerHolder {
    public static final HandlerThread thread = new HandlerThread("AAB Handler Thread");
    public static final Handler handler;
    static {
      // The thread has to be started before getLooper, which otherwise has no looper to return.
      thread.start();
      handler = new Handler(thread.getLooper());
    }
  }
}
