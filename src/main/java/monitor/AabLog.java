package monitor;

import android.util.Log;

/** Minimal logging facade backed by android.util.Log. */
public final class AabLog {

  /**
   * Replaceable; every info and error call goes through whatever sink is assigned here.
   */
  public static LogSink sink = new DefaultSink();

  public static void info(String message) {
    sink.info(message);
  }

  public static void error(String message, Throwable t) {
    sink.error(message, t);
  }

  /** Destination of log lines. */
  public interface LogSink {
    /**
     * Both levels share one tag, so one filter shows all lines.
     */
    default void info(String message) {
      Log.i("Sample-AAB", message);
    }

    default void error(String message, Throwable t) {
      Log.e("Sample-AAB", message, t);
    }
  }

  /** Default sink writing to the system log. */
  public static class DefaultSink implements LogSink {
  }
}
