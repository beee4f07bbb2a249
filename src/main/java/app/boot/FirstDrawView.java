/*
 * Ends the boot trace on the first draw: when a listener is set, dispatchDraw records
 * firstDrawTime, sets the static reported flag and endType 1, and calls BootMonitor.finishBoot.
 */
package app.boot;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

public final class FirstDrawView extends View {
    public DrawListener listener;

    public FirstDrawView(Context context) {
        super(context);
    }

    public void setLastDrawListener(DrawListener listener) {
        this.listener = listener;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (listener != null) {
            // The listener must be a LastDrawCallback; any other DrawListener throws
            // ClassCastException.
            LastDrawCallback drawListener = (LastDrawCallback) listener;
            // The first draw after boot ends the boot trace once
            if (!BootTrace.isReported) {
                // Uses elapsedRealtime, the same clock BootTrace.appendEvent uses.
                drawListener.monitor.trace.firstDrawTime = SystemClock.elapsedRealtime();
                BootTrace.isReported = true;
                BootMonitor monitor = drawListener.monitor;
                monitor.trace.endType = 1;
                BootMonitor.finishBoot(monitor);
            }
            // Cleared even when another view already reported, so each view acts on at most one
            // draw.
            this.listener = null;
        }
    }

    public interface DrawListener {
    }

}
