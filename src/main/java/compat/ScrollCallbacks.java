/*
 * Contract for scroll lifecycle notifications plus queries on scrolling state and direction.
 */
package compat;

public interface ScrollCallbacks {
    void onScrollStart();

    void onScrollStop();

    void onScrollReset();

    void onScrollIdle();

    boolean isScrolling();

    boolean canScrollForward();

    boolean canScrollBack();
}
