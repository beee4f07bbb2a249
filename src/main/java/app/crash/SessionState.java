package app.crash;

import app.async.BoundedList;

/**
 * Process-wide static state. Only sessionActive is volatile.
 */
public final class SessionState {
    public static boolean firstReport = true;
    public static final BoundedList<String> activityTrace = new BoundedList<>(30);
    public static volatile boolean sessionActive;
    public static long sessionStartTime;
}
