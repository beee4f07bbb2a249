/*
 * Base for Initializable components whose initialize only marks them done. It reads a volatile
 * flag without locking, then rechecks it under the instance lock, so concurrent callers set it
 * exactly once.
 */
package app.core.init;

import android.content.Context;

public abstract class SingleInitComponent<T> implements Initializable {

  public volatile boolean initialized;

  public SingleInitComponent(final Context context) {
    this.initialized = false;
  }

  @Override
  public final void initialize() {
    // Early returns if already initialized
    if (this.initialized) {
      return;
    }
    // The second check inside the lock catches a thread that set the flag between the unlocked
    // read and acquiring the lock.
    synchronized (this) {
      if (this.initialized) {
        return;
      }
      this.initialized = true;
    }
  }

  @Override
  public final boolean isInitialized() {
    return this.initialized;
  }
}
