/*
 * Contract for stopping a nested scroll in progress.
 */
package compat;

public interface NestedScrollStopper {
    void stopNestedScroll();
}
