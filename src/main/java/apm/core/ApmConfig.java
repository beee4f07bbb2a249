package apm.core;

/**
 * The level is fixed at construction. Builders default it to 2, which is the value isLevelTwo
 * checks.
 */
public final class ApmConfig {

    public final int level;

    public static final class SettingsBuilder {
        public int defaultLevel = 2;
    }

    public ApmConfig(SettingsBuilder builder) {
        this.level = builder.defaultLevel;
    }

    public ApmConfig(int level) {
        this.level = level;
    }

    public final boolean isLevelTwo() {
        return this.level == 2;
    }
}
