/*
 * Reports when the app moves between foreground and background to HttpStatManager.setForeground,
 * by counting started activities. The first start since going to the background flips to
 * foreground, and the stop that empties the set flips back.
 */
package app.httpstat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Activities between onActivityStarted and onActivityStopped; a second start of the same
     * activity adds nothing, since it is a set.
     */
    public final HashSet activities = new HashSet();
    public boolean background = true;

    @Override
    public final void onActivityStarted(Activity activity)
    {
        this.activities.add(activity);
        // Only the transition reports, so starting a second activity while one is already visible
        // calls nothing.
        if (this.background)
        {
            this.background = false;
            HttpStatManager.ManagerHolder.instance.getClass();
            HttpStatManager.setForeground(/* foreground = */true);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity)
    {
        this.activities.remove(activity);
        // Reaching zero means no activity is started, so the background state is reported and any
        // pending stats get flushed.
        if (this.activities.size() == 0)
        {
            this.background = true;
            HttpStatManager.ManagerHolder.instance.getClass();
            HttpStatManager.setForeground(/* foreground = */false);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle)
    {
        if (this.activities != null)
        {
            this.activities.size();
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity)
    {
        this.activities.size();
    }

    @Override
    public final void onActivityPaused(Activity activity)
    {
    }

    @Override
    public final void onActivityResumed(Activity activity)
    {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
    }
}
