/*
 * Serializable base for startup tasks. Its constructor reads the clock and calls getTag,
 * discarding both results.
 */
package plugin;

import android.os.SystemClock;

import java.io.Serializable;

public abstract class StartupTask implements Serializable {

    public StartupTask() {
        SystemClock.elapsedRealtime();
        getTag();
    }

    public abstract String getTag();
}
