/*
 * Static and unsynchronized, so one value is shared across the whole process.
 */
package env;

import apm.core.ApmModes;

/**
 * Build environment: the APM mode (null = release).
 */
public final class AppEnv {

    public static ApmModes mode;

    private AppEnv() {
    }
}
