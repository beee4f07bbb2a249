/*
 * Holds a shared default version value of 2 as a boxed Integer.
 */
package app.ui;

public final class ReportConstants {
    public static final Integer DEFAULT_VERSION = 2;
}
