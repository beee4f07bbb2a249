/*
 * Stamps activityCreateTime on the decor view's first pre-draw, then removes itself so later
 * frames keep that value; returning true lets the frame draw.
 */
package app.boot;

import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class FrameDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final BootMonitor monitor;
    public final FrameLayout layout;

    public FrameDrawListener(BootMonitor monitor, FrameLayout layout) {
        this.monitor = monitor;
        this.layout = layout;
    }

    @Override
    public boolean onPreDraw() {
        monitor.trace.activityCreateTime = SystemClock.elapsedRealtime();
        layout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
