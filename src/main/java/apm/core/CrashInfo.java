/*
 * Mutable holder for the most recent uncaught throwable, overwritten on each crash.
 */
package apm.core;

public final class CrashInfo {
    public Throwable throwable;
}
