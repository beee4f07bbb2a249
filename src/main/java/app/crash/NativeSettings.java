/*
 * Native crash dump options passed to xCrash init. The constructor sets dumpEnabled to false
 * whatever it is given, and a dumpAllThreadsCountMax below 0 is treated as 0 at init.
 */
package app.crash;

public final class NativeSettings {
    public final String[] dumpAllThreadsWhiteList;
    public final String[] extraKeys;
    public final boolean dumpAllThreads;
    public final boolean dumpEnabled;
    public final int dumpAllThreadsCountMax;

    public NativeSettings(boolean dumpAllThreads, int dumpAllThreadsCountMax, String[] dumpAllThreadsWhiteList, String[] extraKeys) {
        this.dumpAllThreads = dumpAllThreads;
        this.dumpAllThreadsCountMax = dumpAllThreadsCountMax;
        this.dumpAllThreadsWhiteList = dumpAllThreadsWhiteList;
        this.dumpEnabled = false;
        this.extraKeys = extraKeys;

    }
}
