/*
 * Holds the process-wide map from reported crash tags to daily counts, and builds and parses those
 * tags; handleCrash loads, resets, increments and persists the map.
 */
package app.crash3;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.crash2.CrashInfoBase;
import app.log.GlobalLogger;

public final class CrashTags {

    private static final String TAG = "CrashReport";

    // 已上报的崩溃标签及当日次数
    public static LinkedHashMap<String, Integer> reportedTags;

    public static final CrashTags instance = new CrashTags();

    // ------------------------------------------------------------------
    public static String crashTag(CrashInfoBase crash) {
        // Caught crashes get a _catched suffix, so java and java_catched are counted separately.
        return crash.isCatchedException() ? crash.getCrashTag() + "_catched" : crash.getCrashTag();
    }

    public static LinkedHashMap<String, Integer> parseTags(String json) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
        try {
            // check whether empty
            boolean isEmpty = json.length() <= 0;
            if (!isEmpty) {
                JSONObject tags = new JSONObject(json);

                String key;
                Iterator<String> keys = tags.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    // Each key maps to its int value, or to 0 when the value is not numeric. An
                    // empty string gives an empty map; unparsable JSON is logged and also gives an
                    // empty map.
                    map.put(key, tags.optInt(key, 0));
                }
            }

        } catch (Throwable t) {
            GlobalLogger.error(TAG, "parse json failed: ".concat(json), t);
        }

        return map;
    }
}
