/*
 * Adds pause, reset, resume, release and an active-state query to the scroll callbacks.
 */
package compat;

public interface ScrollControl extends ScrollCallbacks {
    void pause();

    void reset();

    void resume();

    void release();

    boolean isActive();
}
