/*
 * Immutable APM settings that hold one integer level, taken either from a builder's default or
 * from an explicit number.
 */
package apm.core;

/**
 * The level is fixed at construction. Builders default it to the release level, which isRelease
 * checks.
 */
public final class ApmConfig {

    public final int level;

    public static final class SettingsBuilder {
        public int defaultLevel = ApmModes.RELEASE.level;
    }

    public ApmConfig(SettingsBuilder builder) {
        this.level = builder.defaultLevel;
    }

    public ApmConfig(int level) {
        this.level = level;
    }

    /**
     * True only for the release level 2; the develop level 3 or any other number gives false.
     */
    public final boolean isRelease() {
        return this.level == ApmModes.RELEASE.level;
    }
}
