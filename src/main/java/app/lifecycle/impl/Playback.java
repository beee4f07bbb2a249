/*
 * Declares the start, stop, pause and resume controls that a playback feature module offers.
 */
package app.lifecycle.impl;

import app.lifecycle.FeatureModuleImpl;

public interface Playback extends FeatureModuleImpl {
    void start();

    void stop();

    void pause();

    void resume();
}
