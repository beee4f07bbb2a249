package app.module;

import monitor.ActivityLifecycleMonitor;

/**
 * Adds nothing to ActivityLifecycleMonitor; AppContext.init2 registers an instance.
 */
public final class ActivityCallbacks extends ActivityLifecycleMonitor {
}
