/*
 * Tracks activity lifecycle in shared AppContext state: the latest created activity, the live
 * activity class names, and whether the app is in the background. Started activities are counted
 * in a set. When that set goes from empty to non-empty, a TaskQueue is created on first use and
 * asked to schedule a task. Each created activity also posts an empty runnable with a one-second
 * delay on the background handler thread.
 */
package monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.module.AppContext;
import app.module.EmptyRunnable;
import app.task.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities between onStart and onStop; its emptiness marks the app as backgrounded.
     */
    public final HashSet startedActivities = new HashSet();
    /**
     * True when no activity is started, so the first start after a stop schedules exactly one
     * task.
     */
    public volatile boolean idle = true;
    public volatile boolean resumed = false;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Points to the newest created activity; the weak reference lets it still be collected.
        AppContext.currentActivity = new WeakReference<>(activity);
        AppContext.activityNames.add(activity.getClass().getName());
        EmptyRunnable delayedTask = new EmptyRunnable();
        // Reading the mode makes sure the configuration is initialised.
        int currentMode = AabConfig.mode;
        AabConfig.HandlerHolder.handler.postDelayed(delayedTask, 1000L);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        AppContext.activityNames.remove(activity.getClass().getName());
        // The reference is cleared only when no activity is still started.
        if (startedActivities.size() == 0) {
            AppContext.currentActivity = null;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        AppContext.isBackground = false;
        if (idle) {
            idle = false;
            // Double-checked creation under the class lock keeps two callbacks from building two
            // queues.
            if (TaskQueue.instance == null) {
                synchronized (TaskQueue.class) {
                    if (TaskQueue.instance == null) {
                        TaskQueue.instance = new TaskQueue();
                    }
                }
            }
            TaskQueue.instance.scheduleTask(100);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // Only the last stop resets idle and flags background; stopping one of two activities
        // changes neither.
        if (startedActivities.size() == 0) {
            idle = true;
            AppContext.isBackground = true;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Moves false to true once; later resumes leave it true.
        if (!resumed) {
            resumed = !resumed;
        }
    }
}
