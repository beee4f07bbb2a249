/*
 * Zero-argument Kotlin function whose invoke builds a new main-Looper Handler. MainThreadUtil
 * hands INSTANCE to a lazy value, so the handler is created on first use.
 */
package app.core.telephony;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MainHandlerProvider extends Lambda<Handler> implements Function0<Handler> {

  public final static MainHandlerProvider INSTANCE = new MainHandlerProvider();

  public MainHandlerProvider() {
    super(0);
  }

  @Override
  public final Handler invoke() {
    return new Handler(Looper.getMainLooper());
  }
}
