/*
 * Looks up a shared Initializable by the class's canonical name, initializes it on first request
 * while holding the class lock, and returns it cast to the requested type.
 */
package app.core.init;

import android.util.ArrayMap;

public final class ComponentRegistry {

  public static final ArrayMap<String, Initializable> components;

  static {
    components = new ArrayMap<>();
  }

  public synchronized static <T extends Initializable> T get(final Class<T> clz) {
    String key = clz.getCanonicalName();
    final Initializable cached = ComponentRegistry.components.getOrDefault(key, null);
    if (!cached.isInitialized()) {
      cached.initialize();
    }
    // let developer handle the class cast exception by themselves
    return (T) cached;
  }
}
