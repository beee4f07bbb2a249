/*
 * Serves the guide video screen as a FragmentPage. show installs a NativeLibLoader as the shared
 * SignCallbackHolder callback. getFragment creates and keeps a GuideFragment. getTitle, pause and
 * resume act on that kept fragment, so they do nothing useful until getFragment has run.
 */
package app.guide4;

import android.app.Fragment;

import app.guide3.GuideFragment;
import app.lifecycle.FragmentPage;
import app.log.LogFacade;

import sg.bigo.sdk.exchangekey.SignCallbackHolder;

import video.like.wallpaper.data.GuideItemModel;

public final class GuideModuleImpl implements FragmentPage {
    public GuideFragment guideFragment;

    @Override
    public void show() {
        SignCallbackHolder.callback = new NativeLibLoader();
    }

    @Override
    public Fragment getFragment() {
        // Each call builds a new fragment and replaces the one that getTitle, pause and resume
        // use.
        guideFragment = new GuideFragment();
        return guideFragment;
    }

    @Override
    public String getTitle() {
        String videoId = "";
        if (guideFragment != null) {
            String postId;
            // The title is the post id of the video at currentPosition. It falls back to an empty
            // string when there is no root view yet, when the position is at or past the end of
            // the list, or when the id is null.
            if (guideFragment.rootView != null && guideFragment.currentPosition < guideFragment.videoList.size()) {
                postId = ((GuideItemModel) guideFragment.videoList.get(guideFragment.currentPosition)).getPostId();
            } else {
                postId = "";
            }
            if (postId != null) {
                videoId = postId;
            }
        }
        return videoId;
    }

    @Override
    public void pause() {
        if (guideFragment != null) {
            guideFragment.pauseVideo();
        }
        // This log runs even when no fragment exists, in which case it prints null.
        LogFacade.debug("GuideModuleImp", "pauseVideo: " + guideFragment);
    }

    @Override
    public void resume() {
        if (guideFragment != null) {
            guideFragment.resumeVideo();
        }
        LogFacade.debug("GuideModuleImp", "resumeVideo: " + guideFragment);
    }
}
