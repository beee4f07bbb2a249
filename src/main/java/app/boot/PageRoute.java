/*
 * Describes one boot page route from MainActivity to MainFragment, whose state must reach
 * requiredState 1 to count.
 */
package app.boot;

import android.app.Activity;
import android.app.Fragment;

import app.ui.MainFragment;

import video.like.wallpaper.MainActivity;

public final class PageRoute {
    public final int requiredState;

    public final Class<? extends Activity> activityClass;
    public final Class<? extends Fragment> fragmentClass;
    public boolean pending;

    public int state;
    public Class<? extends Fragment> targetFragmentClass;

    public PageRoute() {
        this.requiredState = 1;
        this.pending = false;
        this.state = 0;
        this.activityClass = MainActivity.class;
        this.targetFragmentClass = null;
        this.fragmentClass = MainFragment.class;
    }

    /**
     * With state 1 and targetFragmentClass MainFragment this returns true; state 0 returns false.
     * With no fragmentClass, only the state matters. Only simple names are compared, so same-named
     * classes in different packages also match.
     */
    public boolean matchesFragment() {
        if (this.fragmentClass == null) {
            return this.state == this.requiredState;
        } else if (this.state != this.requiredState) {
            return false;
        }
        if (this.targetFragmentClass != null &&
                this.fragmentClass.getSimpleName().equals(this.targetFragmentClass.getSimpleName())) {
            return true;
        }
        return false;
    }

}
