/*
 * Small wrappers that exclude a view and all its descendants from autofill, and register a
 * fragment-lifecycle watcher recursively so child fragments are reported too.
 */
package compat;

import android.app.FragmentManager;
import android.view.View;

import app.boot.FirstFragmentWatcher;

public final class FragmentCompat {
    public static void disableAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    public static void registerLifecycleCallbacks(FragmentManager fm, FirstFragmentWatcher cb) {
        fm.registerFragmentLifecycleCallbacks(cb, true);
    }
}
