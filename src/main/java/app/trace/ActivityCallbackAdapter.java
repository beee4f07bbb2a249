/*
 * Subclasses override the single-argument onActivityCreated and the other empty hooks. The
 * two-argument onActivityCreated is final, so the adapter always installs its counter before the
 * hook runs. The counter is registered on the Application as a separate callback, so its count
 * does not depend on this adapter's own registration.
 */
package app.trace;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks with empty defaults, plus app foreground/background events. The
 * started-activity count that drives those two events is kept by a second callback that the
 * adapter registers on the first activity creation it sees.
 */
public abstract class ActivityCallbackAdapter implements Application.ActivityLifecycleCallbacks {

    /**
     * Makes sure each adapter instance registers the counter only once.
     */
    private boolean counting;

    private final Application.ActivityLifecycleCallbacks counter = new Application.ActivityLifecycleCallbacks() {
        // Activities started and not yet stopped. The activity whose creation triggers
        // registration has not started yet, so it is counted too.
        private int started;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment means foreground fires only on the step from 0 to 1; a second
            // activity starting only raises the count to 2.
            if (started++ == 0) {
                onAppForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going negative for an activity that started before
            // registration. Background fires only on the step from 1 to 0.
            if (started > 0 && --started == 0) {
                onAppBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /** The first activity of the app started. */
    public void onAppForeground() {
    }

    /** The last started activity stopped. */
    public void onAppBackground() {
    }

    /**
     * Extra hook with an empty default that nothing in this class calls.
     */
    public void onBootSkipped() {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!counting) {
            counting = true;
            activity.getApplication().registerActivityLifecycleCallbacks(counter);
        }
        // The subclass hook runs after the counter is already in place.
        onActivityCreated(activity);
    }

    /**
     * Final and empty, so subclasses cannot see saved instance state through this adapter.
     */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
