/*
 * Keeps only its index; run has an empty body for every index, so posting it does nothing beyond
 * the scheduling.
 */
package app.task;

/**
 * A Runnable selected by an index. The work of index 3 (posted by ServiceDauScheduler 3 s after
 * the wallpaper starts, stops or pauses) is not known, so it does nothing.
 */
public final class IndexedRunnable implements Runnable {
    public final int index;

    public IndexedRunnable(int index) {
        this.index = index;
    }

    @Override
    public final void run() {
    }
}
