/*
 * Records whether readLogLines has already kept a breakpad log line.
 */
package app.lorridex;

public final class BreakpadFilterState {

    public boolean breakpadSeen = false;
}
