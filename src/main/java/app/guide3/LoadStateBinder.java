/*
 * Image-load callback for one guide view holder that shows the content view and hides the error
 * view on success, does the reverse on error, and leaves both unchanged on cancel.
 */
package app.guide3;

import android.view.View;

import app.imageloader.ImageCallback;

public final class LoadStateBinder implements ImageCallback {
    public final VideoGuideAdapter.GuideViewHolder viewHolder;

    /**
     * Cancel changes nothing, so visibility stays at whatever the last success or error set.
     */
    @Override
    public final void onCancel() {
    }

    public LoadStateBinder(VideoGuideAdapter.GuideViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onSuccess() {
        VideoGuideAdapter.GuideViewHolder guideViewHolder = this.viewHolder;
        guideViewHolder.binding.contentView.setVisibility(View.VISIBLE);
        guideViewHolder.binding.errorView.setVisibility(View.GONE);
    }

    @Override
    public final void onError(Exception error) {
        VideoGuideAdapter.GuideViewHolder guideViewHolder = this.viewHolder;
        guideViewHolder.binding.contentView.setVisibility(View.GONE);
        guideViewHolder.binding.errorView.setVisibility(View.VISIBLE);
    }
}
