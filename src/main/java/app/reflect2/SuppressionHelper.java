/*
 * Adds suppressed throwables through a reflective addSuppressed lookup, done once when
 * AddSuppressedHolder is first used, so the call is skipped where Throwable lacks that method.
 */
package app.reflect2;

import d1.c_2;

import java.lang.reflect.Method;

/**
 * Helper for adding suppressed throwables to other throwables.
 */
public class SuppressionHelper {
  public void addSuppressed(Throwable throwable, Throwable suppressed) {
    try {
      Method addSuppressedMethod = AddSuppressedHolder.addSuppressedMethod;
      // With no matching method found, the call does nothing.
      if (addSuppressedMethod != null) {
        addSuppressedMethod.invoke(throwable, suppressed);
      }
    } catch (Throwable thrown) {
      // Method.invoke wraps a failure inside addSuppressed in an InvocationTargetException, and
      // that wrapper is what gets rethrown unchecked.
      throw sneakyThrow(thrown);
    }
  }

  public c_2 createHandler() {
    return new d1.b_2();
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the throwable is thrown as is, without a checked
    // declaration; the return type only lets callers write throw.
    throw (T) thrown;
  }

  public static final class AddSuppressedHolder {
    public static final Method addSuppressedMethod;

    static {
      Method method;
      boolean z = false;
      // Scans the public methods for addSuppressed taking exactly one Throwable; an overload of
      // the same name with other parameters is skipped, and method ends null when nothing matches.
      Method[] methods = Throwable.class.getMethods();
      int length = methods.length;
      int i2 = 0;
      while (true) {
        if (i2 >= length) {
          method = null;
          break;
        }
        method = methods[i2];
        if (method.getName().equals("addSuppressed")) {
          Class<?>[] parameterTypes = method.getParameterTypes();
          Class<?> clsObj = parameterTypes.length == 1 ? parameterTypes[0] : null;
          if (Throwable.class.equals(clsObj)) {
            z = true;
          }
        }
        if (z) {
          break;
        } else {
          i2++;
        }
      }
      addSuppressedMethod = method;

      // Looks up getSuppressed; the result is not used
      int length2 = methods.length;
      int i3 = 0;
      while (true) {
        if (i3 >= length2) {
          break;
        }
        Method method2 = methods[i3];
        if (method2.getName().equals("getSuppressed")) {
          break;
        } else {
          i3++;
        }
      }
    }
  }
}
