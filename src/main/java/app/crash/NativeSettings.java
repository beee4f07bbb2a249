package app.crash;

public final class NativeSettings {
    public final String[] includeLibs;
    public final String[] excludeLibs;
    public final boolean enabled;
    public final boolean dumpEnabled;
    public final int limit;

    public NativeSettings(boolean enabled, int limit, String[] includeLibs, String[] excludeLibs) {
        this.enabled = enabled;
        this.limit = limit;
        this.includeLibs = includeLibs;
        // dumpEnabled takes no argument and is always false. The arrays are stored as given, not
        // copied.
        this.dumpEnabled = false;
        this.excludeLibs = excludeLibs;

    }
}
