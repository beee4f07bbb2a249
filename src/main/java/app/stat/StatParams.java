/*
 * Process-wide map that any thread may use; as a ConcurrentHashMap it rejects null keys and null
 * values.
 */
package app.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra stat parameters copied into the APM boot-flag report.
 */
public final class StatParams {

    public static final Map<String, String> values = new ConcurrentHashMap<>();

    private StatParams() {
    }
}
