/*
 * Describes a Java exception crash for CrashInfoBase: fillFields writes the exception type,
 * message, full stack text and a stack-derived tag. Three lazy values, the deepest cause, the tag
 * and the stack text, are each computed once and shared between fillFields and getCrashTag. The
 * tag is hashed from the root cause's frames and falls back to the outer throwable's frames when
 * that hash is empty.
 */
package app.crash2;

import android.util.Log;

import app.lorridex.StackTraceFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;

public final class JavaCrashInfo extends CrashInfoBase {
  public final Throwable throwable;
  public final Thread thread;
  public final boolean catchedException;
  public final Lazy rootCause;
  public final Lazy crashTag;
  public final Lazy crashThreadStack;

  /**
   * throwable must not be null: fillFields runs before the try block in getParams, so the failure would
   * escape. thread may be null.
   */
  public JavaCrashInfo(Throwable throwable, Thread thread, boolean catchedException) {
    this.throwable = throwable;
    this.thread = thread;
    this.catchedException = catchedException;
    // Walks the cause chain to its last element, e.g. A caused by B caused by C yields C. If the
    // chain loops, the outer throwable is returned: for A to B to A, slow starts at A, B is
    // checked and recorded, then A matches slow and A is returned.
    this.rootCause = LazyKt.lazy(new Function0<Object>() {
      @Override
      public final Object invoke() {
        Throwable original = JavaCrashInfo.this.throwable;
        Throwable cause = original.getCause();
        Throwable deepest = original;
        // Slow pointer that moves every second step to detect cycles in the cause chain
        Throwable slow = original;
        boolean advanceSlow = false;
        while (cause != null) {
          if (cause.equals(slow)) {
            return original;
          }
          if (advanceSlow) {
            Throwable slowCause = slow.getCause();
            if (slowCause != null) {
              slow = slowCause;
            }
          }
          advanceSlow = !advanceSlow;
          deepest = cause;
          cause = cause.getCause();
        }
        return deepest;
      }
    });
    this.crashTag = LazyKt.lazy(new Function0<Object>() {
      @Override
      public final Object invoke() {
        // Hashes the root cause's frames; when that hash comes back empty, the outer throwable's
        // frames are hashed instead.
        String stackHash = StackTraceFormatter.buildStackHash(((Throwable) JavaCrashInfo.this.rootCause.getValue()).getStackTrace());
        return stackHash.length() == 0 ? StackTraceFormatter.buildStackHash(JavaCrashInfo.this.throwable.getStackTrace()) : stackHash;
      }
    });
    this.crashThreadStack = LazyKt.lazy(new Function0<Object>() {
      @Override
      public final Object invoke() {
        return Log.getStackTraceString(JavaCrashInfo.this.throwable);
      }
    });
  }

  @Override
  public final void fillFields(LinkedHashMap params) {
    params.put("crash_type", "java");
    params.put("crash_report_first", "true");
    params.put("is_catched_exception", String.valueOf(this.catchedException));
    Thread thread = this.thread;
    // Thread name and state keys are left out when no thread was given.
    if (thread != null) {
      String name = thread.getName();
      params.put("crash_thread_name", name);
      params.put("crash_thread_state", thread.getState().name());
    }
    Throwable throwable = this.throwable;
    // The type name comes from the outer throwable, while the message below prefers the root
    // cause.
    params.put("crash_exception_name", throwable.getClass().getName());
    String message = ((Throwable) this.rootCause.getValue()).getMessage();
    // An empty root message counts as missing, so the outer message is used, or an empty string if
    // that is null too.
    if (message == null || message.length() == 0) {
      message = throwable.getMessage();
    }
    if (message == null) {
      message = "";
    }
    params.put("crash_message", message);
    params.put("crash_thread_stack", this.crashThreadStack.getValue());
    params.put("crash_thread_tag", this.crashTag.getValue());
  }

  @Override
  public final String getCrashTag() {
    return (String) this.crashTag.getValue();
  }

  @Override
  public final boolean isCatchedException() {
    return this.catchedException;
  }
}
