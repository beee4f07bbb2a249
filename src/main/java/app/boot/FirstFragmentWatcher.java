/*
 * Appends fragment lifecycle events to the monitor's trace while no report has been made.
 * processRule registers it on API 26 and above. On each fragment view creation it tests the rules
 * until one matches, then hooks FirstDrawListener on that view and unregisters itself.
 */
package app.boot;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public final class FirstFragmentWatcher extends FragmentManager.FragmentLifecycleCallbacks {
    public final BootMonitor monitor;
    public final Activity activity;

    public FirstFragmentWatcher(BootMonitor monitor, Activity activity) {
        this.monitor = monitor;
        this.activity = activity;
    }

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
        if (!BootTrace.isReported) {
            monitor.trace.appendEvent(fragment.getClass().getSimpleName(), "a");
        }
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment fragment, Bundle bundle) {
        if (!BootTrace.isReported) {
            monitor.trace.appendEvent(fragment.getClass().getSimpleName(), "c");
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        if (!BootTrace.isReported) {
            monitor.trace.appendEvent(fragment.getClass().getSimpleName(), "r");
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        if (!BootTrace.isReported) {
            monitor.trace.appendEvent(fragment.getClass().getSimpleName(), "p");
        }
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment fragment) {
        if (!BootTrace.isReported) {
            monitor.trace.appendEvent(fragment.getClass().getSimpleName(), "st");
        }
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
        // After the first page is shown, further fragment views are not matched.
        if (BootMonitor.firstActivityShown) {
            return;
        }
        for (final PageRoute rule : monitor.rules) {
            final Class<? extends Fragment> clazz = fragment.getClass();
            // While a rule sits at its required state, each new fragment view overwrites
            // targetFragmentClass before matchesFragment is checked.
            final boolean isFinal = rule.state == rule.requiredState;
            if (isFinal) {
                rule.targetFragmentClass = clazz;
            }
            if (rule.matchesFragment()) {
                BootMonitor.firstActivityShown = true;
                // Like watchFirstDraw, this stamps the moment draw watching begins; finishBoot
                // later turns it into an offset.
                monitor.trace.applicationCreateTime = SystemClock.elapsedRealtime();
                monitor.trace.endpoint = fragment.getClass().getSimpleName();
                view.getViewTreeObserver().addOnPreDrawListener(new FirstDrawListener(monitor, view));
                activity.getFragmentManager().unregisterFragmentLifecycleCallbacks(this);
            }
        }
    }
}
