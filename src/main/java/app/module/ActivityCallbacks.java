package app.module;

import app.monitor.ActivityTracker;

/**
 * Adds nothing to ActivityTracker; AppContext.init2 registers an instance.
 */
public final class ActivityCallbacks extends ActivityTracker {
}
