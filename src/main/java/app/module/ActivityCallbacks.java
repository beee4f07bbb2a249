package app.module;

import monitor.ActivityLifecycleMonitor;

/**
 * Adds nothing to ActivityLifecycleMonitor; AppContext.initActivityTracking registers an instance.
 */
public final class ActivityCallbacks extends ActivityLifecycleMonitor {
}
