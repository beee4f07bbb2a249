/*
 * Tracks which activities are currently started and turns per-activity framework callbacks into
 * app-level events: onFirstActivityStarted when an activity starts while the app counts as
 * background, onAllActivitiesStopped when the last started one stops, and onAllActivitiesDestroyed
 * when an activity is destroyed while none is started. Subclasses override the hook methods; the
 * framework callbacks themselves are final and call the hooks first.
 */
package app.toast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by activityKey, so each activity instance counts once however many start calls arrive
     * for it.
     */
    public final HashSet<String> startedActivities = new HashSet<>();
    /**
     * Starts true so the very first onActivityStarted fires onFirstActivityStarted.
     */
    public boolean isBackground = true;

    public void onFirstActivityStarted() {
    }

    // Subclasses are expected to override this.
    public void onAllActivitiesStopped() {
        throw null;
    }

    public void onAllActivitiesDestroyed() {
    }

    public void onActivityCreatedHook(Activity activity) {
    }

    public void onActivityDestroyedHook(Activity activity) {
    }

    public void onActivityResumedHook(Activity activity) {
    }

    public void onActivityPausedHook(Activity activity) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        onActivityCreatedHook(activity);
        if (this.startedActivities != null) {
            this.startedActivities.isEmpty();
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        onActivityDestroyedHook(activity);
        // The test looks at started activities, not created ones, so it fires on every destroy
        // that happens while none is started, not only on the last destroy.
        if (this.startedActivities.size() == 0) {
            onAllActivitiesDestroyed();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        onActivityPausedHook(activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        onActivityResumedHook(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.startedActivities.add(activityKey(activity));
        // The flag is cleared before the hook runs, so a start triggered from inside the hook does
        // not fire it again.
        if (this.isBackground) {
            this.isBackground = false;
            onFirstActivityStarted();
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // A stop for an activity never recorded as started leaves the set unchanged but still
        // reaches the emptiness check.
        this.startedActivities.remove(activityKey(activity));
        if (this.startedActivities.size() == 0) {
            this.isBackground = true;
            onAllActivitiesStopped();
        }
    }

    public static String activityKey(Activity activity) {
        if (activity == null) {
            return "";
        }
        // Class name plus hashCode in hex, for example a hash of 31 gives "...MainActivity@1f"; a
        // null activity maps to the empty string.
        return activity.getClass().getName() + "@" + Integer.toHexString(activity.hashCode());
    }
}
