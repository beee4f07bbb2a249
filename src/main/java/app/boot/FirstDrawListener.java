package app.boot;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Fragment视图首次绘制前的回调.
 */
public final class FirstDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final BootMonitor monitor;
    public final View view;

    public FirstDrawListener(BootMonitor monitor, View view) {
        this.monitor = monitor;
        this.view = view;
    }

    /**
     * On the endpoint fragment's first pre-draw, this stamps the draw time and reports once. The
     * isReported guard blocks a second report, and returning true lets the frame draw.
     */
    @Override
    public boolean onPreDraw() {
        if (!BootTrace.isReported) {
            // The decor view's first pre-draw (FrameDrawListener) stamps the creation time first.
            if (monitor.trace.activityCreateTime == 0) {
                monitor.trace.activityCreateTime = SystemClock.elapsedRealtime();
            }
            monitor.trace.firstDrawTime = SystemClock.elapsedRealtime();
            BootTrace.isReported = true;
            monitor.trace.endType = 1; //fragment首次绘制
            BootMonitor.finishBoot(monitor);
        }
        // Removed even when already reported so it never fires again.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
