/*
 * Registers itself with GuideDynamicModule while its view exists, so onInstalled can replace the
 * loading fragment with the guide once the module arrives; onDestroyView unregisters it. The guide
 * fragment is fetched from ServiceLocator by interface, so this class never links to the module's
 * code.
 */
package app.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.guide2.GuideCallback;
import app.guide2.GuideLoadingFragment;
import app.guide4.GuideDynamicModule;
import app.lifecycle.FragmentPage;
import app.report.ViewPageTrackStatHelper;
import app.service.ServiceLocator;
import video.like.wallpaper.R;

/**
 * Main screen: the guide pager (a loading placeholder until the "guide" module is installed), a
 * button that opens the partner app and one that shows the info dialog; a long press on the title
 * switches the API host of test builds.
 */
public final class MainFragment extends Fragment implements GuideCallback {

    /**
     * Set from outside this class; it is dismissed and cleared when the view is destroyed so that
     * it does not outlive the fragment.
     */
    public Dialog dialog;

    private boolean guideShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons share one handler class, told apart by the index, and each gets this
        // fragment to act on.
        view.findViewById(R.id.btn_open_partner).setOnClickListener(new ClickHandler(this, 0));
        view.findViewById(R.id.btn_info).setOnClickListener(new ClickHandler(this, 1));
        view.findViewById(R.id.main_title).setOnLongClickListener(new LongClickHandler(this));
        GuideDynamicModule.registeredModules.add(this);
        // The check comes after registering, so an install that finishes in between still reaches
        // onInstalled. guideShown keeps these two paths from adding the guide twice.
        if (GuideDynamicModule.INSTANCE.isModuleInstalled()) {
            showGuide();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.guide_container, new GuideLoadingFragment()).commit();
        }
    }

    @Override
    public void onInstalled() {
        // The callback can arrive after the fragment is detached, and the child fragment manager
        // is only used while the fragment is added.
        if (isAdded()) {
            showGuide();
        }
    }

    /** The guide page is created once: FragmentPage's pause and resume act on the last one created. */
    private void showGuide() {
        if (guideShown) {
            return;
        }
        guideShown = true;
        Fragment guide = ServiceLocator.load(FragmentPage.class).getFragment();
        // commitAllowingStateLoss is used because onInstalled may arrive after the state is saved;
        // the plain commit above runs within onViewCreated instead.
        getChildFragmentManager().beginTransaction().replace(R.id.guide_container, guide).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewPageTrackStatHelper.markPage("main");
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view is torn down, so no install callback reaches a fragment
        // whose views are gone.
        GuideDynamicModule.registeredModules.remove(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }
}
