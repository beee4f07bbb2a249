/*
 * Fragment that shows the fragment_guide_loading layout and adds no behaviour of its own once the
 * view exists.
 */
package app.guide2;

import runtime.ParamChecks;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import video.like.wallpaper.R;

public final class GuideLoadingFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ParamChecks.checkParameter("inflater", inflater);
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_guide_loading, container, false);
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        // The cast requires the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException here.
        return (FrameLayout) view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        ParamChecks.checkParameter("view", view);
        super.onViewCreated(view, savedInstanceState);
    }

}
