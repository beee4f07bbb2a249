package app.core.telephony;

import android.os.Handler;
import android.os.Looper;

/**
 * Yields a Handler bound to the main looper; used to build MainThreadUtil.mainHandler.
 */
public final class MainHandlerProvider extends a1.h_2 implements z0.a_2 {

  public final static MainHandlerProvider INSTANCE = new MainHandlerProvider();

  @Override
  public final Object a() {
    return new Handler(Looper.getMainLooper());
  }
}
