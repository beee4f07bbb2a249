/*
 * Maps APM level numbers to named modes.
 */
package apm.core;

/**
 * APM levels: 2 release, 3 develop.
 */
public enum ApmModes {
    RELEASE(2), DEVELOP(3);

    public final int level;

    ApmModes(int level) {
        this.level = level;
    }

    /**
     * Searches both modes in turn; a number with no mode, such as 1, gives null.
     */
    public static ApmModes valueFor(int level) {
        for (ApmModes mode : values()) {
            if (mode.level == level) {
                return mode;
            }
        }
        return null;
    }
}
