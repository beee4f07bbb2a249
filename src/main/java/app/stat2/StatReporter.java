/*
 * Collects key/value pairs through chainable with() calls, then sends them with report().
 */
package app.stat2;

public interface StatReporter {
    StatReporter with(String key, Object value);

    void report();
}
