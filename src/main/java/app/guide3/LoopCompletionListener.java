/*
 * Completion handler for one guide video. It advances the pager to the next page with animation,
 * or jumps without animation to page 1073741820 when the finished page's position is 0 or
 * Integer.MAX_VALUE. It then has the adapter show that slot's cover, logs both positions and
 * reports through VideoLoadReporter with argument 7.
 */
package app.guide3;

import android.media.MediaPlayer;

import androidx.viewpager2.widget.ViewPager2;

import app.log.LogFacade;
import app.report.VideoLoadReporter;
import runtime.ParamChecks;

public final class LoopCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int realPos;
    public final ViewPager2 viewPager;
    public final VideoGuideAdapter adapter;
    public final int pos;

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        ViewPager2 pager = this.viewPager;
        ParamChecks.checkNotNull("$vp2", pager);
        VideoGuideAdapter adapter = this.adapter;
        ParamChecks.checkNotNull("this$0", adapter);
        int realPos = this.realPos;

        // wrap around to a fixed start page without animation
        if (realPos == 0 || realPos == Integer.MAX_VALUE) {
            pager.setCurrentItem(1073741820, false);
        } else {
            // realPos + 1 cannot overflow here, because Integer.MAX_VALUE is caught by the branch
            // above; for example, realPos 5 moves to page 6.
            pager.setCurrentItem(realPos + 1, true);
        }

        int pos = this.pos;
        adapter.showCover(pos);
        LogFacade.info("VideoGuideAdapter", "realPos:" + realPos + ",pos:" + pos + ",completion");
        new VideoLoadReporter(7).report();
    }

    public LoopCompletionListener(int realPos, ViewPager2 viewPager, VideoGuideAdapter adapter, int pos) {
        this.realPos = realPos;
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.pos = pos;
    }
}
