/*
 * Holds the monitor for the draw listener that watchFirstDraw attaches to FirstDrawView.
 */
package app.boot;

/**
 * 第一帧被绘制的瞬间
 */
public final class LastDrawCallback implements FirstDrawView.DrawListener {
    public final BootMonitor monitor;

    public LastDrawCallback(BootMonitor monitor) {
        this.monitor = monitor;
    }
}
