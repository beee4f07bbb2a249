/*
 * One builder pre-sized to 256 characters that is reused by resetting its length; StringBuilder is
 * not thread-safe.
 */
package app.trace;

/**
 * Holds the builder that StackTraces reuses for call keys.
 */
public final class TraceHelper {

    public final StringBuilder hashBuilder = new StringBuilder(256);
}
