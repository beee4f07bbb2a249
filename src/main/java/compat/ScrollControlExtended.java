/*
 * Adds a prepare step on top of the full scroll-control contract.
 */
package compat;

public interface ScrollControlExtended extends ScrollControl {
    void prepare();
}
