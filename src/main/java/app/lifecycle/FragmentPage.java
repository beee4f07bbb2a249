package app.lifecycle;

import android.app.Fragment;

/**
 * A page backed by a platform Fragment, with visibility and release.
 */
public interface FragmentPage extends FeatureModuleImpl {
    String getTitle();

    Fragment getFragment();

    void show();

    void hide();

    void release();
}
