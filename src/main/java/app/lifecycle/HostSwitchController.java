/*
 * Two-state host index kept in a volatile int, read by getIndex and toggled by stop.
 */
package app.lifecycle;

import app.log.LogFacade;

/**
 * Test-environment switch of non-release builds: index 0 selects the gray API host, 1 (the start
 * value) the production host; each stop() flips it.
 */
public final class HostSwitchController implements PageController {

    private volatile int index = 1;

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void stop() {
        // Example: starting at 1, one stop gives 0 and a second stop gives 1 again.
        index = index == 0 ? 1 : 0;
        LogFacade.info("HostSwitchController", "api host index -> " + index);
    }
}
