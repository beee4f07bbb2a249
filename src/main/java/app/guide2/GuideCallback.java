/*
 * Implementers put their follow-up work in onInstalled, which takes no arguments.
 */
package app.guide2;

/**
 * Told when the "guide" module has been installed.
 */
public interface GuideCallback {
    void onInstalled();
}
