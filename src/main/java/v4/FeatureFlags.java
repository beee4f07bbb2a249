/*
 * Mutable static switches, all false at start, read by other code at run time.
 */
package v4;

/**
 * Build-time switches of the app, read as static fields.
 */
public final class FeatureFlags {
    /** Read by StatManager; no behaviour depends on it. */
    public static boolean enabled = false;
    /** When false, the storage report also writes its sizes to the app log. */
    public static boolean storageLogEnabled = false;
    /** False: a test build, where the main screen's long press switches the guide API host. */
    public static boolean isRelease = false;
    /** When false, every APM event is also written to the log as JSON. */
    public static boolean apmDisabled = false;

    /**
     * Private, so no instance is made.
     */
    private FeatureFlags() {
    }
}
