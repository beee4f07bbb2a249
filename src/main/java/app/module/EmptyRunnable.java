/*
 * A Runnable whose run method does nothing, for callers that need a task object.
 */
package app.module;

public final class EmptyRunnable implements Runnable {

    @Override
    public final void run() {
    }
}
