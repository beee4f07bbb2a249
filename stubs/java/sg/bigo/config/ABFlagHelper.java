/*
 * Stand-in for the maker's AB-test SDK (not available): holds the real-time AB flags of this
 * process. Nothing here fetches flags from a server, so the map holds what the host puts into it.
 */
package sg.bigo.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ABFlagHelper {

    private static final ABFlagHelper INSTANCE = new ABFlagHelper();

    private final Map<String, String> realTimeFlags = new ConcurrentHashMap<>();

    public static ABFlagHelper getInstance() {
        return INSTANCE;
    }

    /** The live flag map (flag name to value); callers copy it. */
    public Map<String, String> getRealTimeABFlagsMap() {
        return realTimeFlags;
    }
}
