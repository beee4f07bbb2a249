package app.lifecycle;

import android.app.Fragment;

/**
 * A page backed by a platform Fragment, whose playback can be paused and resumed.
 */
public interface FragmentPage extends FeatureModuleImpl {
    String getTitle();

    Fragment getFragment();

    void show();

    void pause();

    void resume();
}
