/*
 * Mixes static helpers with an instance role. The static side keeps the client config, one lazily
 * started handler thread, and parsing, counting and formatting routines used by crash and network
 * code. The instance side answers the crash SDK's callbacks with no-ops, zero and null, and
 * creates a new AppHelper for each getExtras call.
 */
package app.httpstat;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import app.crash.DeferConfigProvider;
import app.crash.ReportSink;
import app.crash2.AnrData;
import app.crash2.JavaCrashInfo;
import app.crash2.NativeCrashStat;
import app.device2.AppHelper;
import client.config.ClientConfig;
import okhttp3.OkHttpClient;

/**
 * Shared helpers: the HTTP client config, the stats handler thread, and the static members other
 * packages call. An instance is the crash SDK's callback and deferred config: the events go out through
 * the APM hub, so its hooks do nothing; its extras are the app's AppHelper, which uploads the
 * crash-time xlog files to the DFS.
 */
public final class StatUtils implements ReportSink, DeferConfigProvider {

    /** Set once by the client provider (http.core.ClientProvider) before any client is built. */
    public static volatile ClientConfig config;

    /**
     * Volatile, so the double-checked creation in getHandler publishes a fully built handler.
     */
    private static volatile Handler handler;

    /** Handler on a lazily started background thread; HTTP stats and DNS preloads run on it. */
    public static Handler getHandler() {
        if (handler == null) {
            // The second null check under the class lock means concurrent first callers start only
            // one thread.
            synchronized (StatUtils.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("http-stat");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }

    /** The config's enabled flag (release behaviour: no trace logging, known NPEs as IOException). */
    public static boolean isConfigEnabled() {
        ClientConfig current = config;
        // A config that was never set counts as disabled.
        return current != null && current.enabled;
    }

    /** "a.b.c.d" to its 4 bytes in network order; null if it is not a dotted IPv4 address. */
    public static byte[] parseIpv4(String ip) {
        if (ip == null) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so 1.2.3. yields four parts and then fails in
        // parsing instead of passing the count check.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255) {
                    return null;
                }
                // Values above 127 become negative bytes with the same bits; for example 200 is
                // stored as -56.
                bytes[i] = (byte) value;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return bytes;
    }

    // Members used by the crash monitoring.

    /** HashMap capacity that holds expectedSize entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            // Below 3 the capacity is one more than the size: 2 gives 3.
            return expectedSize + 1;
        }
        // Otherwise size / 0.75 + 1 keeps the map under the default load factor, so 12 gives 17.
        // From 2^30 up the result is Integer.MAX_VALUE.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    /** A memory figure in KB as sent in the reports. */
    public static String formatKbLong(long kb) {
        return String.valueOf(kb);
    }

    public static void removeNullEntries(java.util.Map<?, ?> map) {
        // Entries are removed through the values view, so their keys go too, and the map must
        // support removal.
        map.values().removeIf(java.util.Objects::isNull);
    }

    /** Emulators have no Bluetooth adapter. */
    public static boolean isBluetoothUnavailable() {
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter() == null;
    }

    /** Counts one exit record under "r_<reason>". */
    public static void countHistory(java.util.LinkedHashMap<String, Integer> history, android.app.ApplicationExitInfo exitInfo) {
        // Example: two exits with reason 6 leave r_6 mapped to 2. merge inserts 1 for the first
        // record.
        history.merge("r_" + exitInfo.getReason(), 1, Integer::sum);
    }

    /** "target:count" lines, the most frequent descriptor targets first. */
    public static String formatFdCounts(java.util.List<String> targets) {
        // The counts keep insertion order, so targets appear in first-seen order before the sort.
        java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String target : targets) {
            // String.valueOf turns a null target into the key null.
            counts.merge(String.valueOf(target), 1, Integer::sum);
        }
        java.util.ArrayList<kotlin.Pair<String, Integer>> pairs = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, Integer> entry : counts.entrySet()) {
            pairs.add(new kotlin.Pair<>(entry.getKey(), entry.getValue()));
        }
        pairs.sort(new app.lorridex.ValueComparator<>());
        StringBuilder sb = new StringBuilder();
        for (kotlin.Pair<String, Integer> pair : pairs) {
            // Each line is the target, a colon, the count and a newline, so the text ends with a
            // newline and an empty list gives an empty string.
            sb.append(pair.getFirst()).append(':').append(pair.getSecond()).append('\n');
        }
        return sb.toString();
    }

    /** Keeps the last crash (type, tag, time) in pref crash_exit_info_json for the next start. */
    public static void flushCrashExitInfo(app.crash2.CrashInfoBase crash) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("crash_type", crash instanceof app.crash2.NativeCrashStat ? "native" : "java");
            json.put("crash_tag", crash.getCrashTag());
            // The time is taken when this method runs, not when the crash happened.
            json.put("crash_time", System.currentTimeMillis());
            // commit writes synchronously, so the value is stored before the method returns.
            app.lorridex.CrashStatisStore.getPrefs().edit().putString("crash_exit_info_json", json.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Top-level keys of a JSON object, each value as its text (nested objects as JSON); null if unparsable. */
    public static HashMap<String, String> jsonToMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // String.valueOf gives nested objects and arrays as their JSON text, and a JSON
                // null as the string null.
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        } catch (Exception e) {
            // Any parse or read error returns null instead of a partial map.
            return null;
        }
    }

    // Country groups of AppHelper.getBusinessRegion (ISO 3166 codes, upper case).

    public static final String[] CIS_COUNTRY_CODES = {
            "RU", "UA", "BY", "KZ", "UZ", "KG", "TJ", "TM", "AM", "AZ", "MD", "GE"};

    public static final String[] MENA_COUNTRY_CODES = {
            "AE", "SA", "EG", "IQ", "JO", "KW", "LB", "LY", "MA", "OM", "QA", "BH", "DZ", "TN", "SY",
            "YE", "PS", "SD", "IR", "TR"};

    public static final String[] LATAM_COUNTRY_CODES = {
            "MX", "AR", "CO", "PE", "VE", "CL", "EC", "GT", "CU", "BO", "DO", "HN", "PY", "SV", "NI",
            "CR", "PA", "UY", "PR"};

    /**
     * Deep link into the partner app's wallpaper page (the scheme is a placeholder); versions from
     * 5055 also take the post id of the guide video on screen.
     */
    public static String buildDeeplink(boolean versionAtLeast5055) {
        String link = "partner://wallpaper";
        if (versionAtLeast5055) {
            app.lifecycle.FragmentPage page = app.service.ServiceLocator.load(app.lifecycle.FragmentPage.class);
            // A missing page gives an empty id, and an empty or null title adds no query.
            String postId = page == null ? "" : page.getTitle();
            if (postId != null && !postId.isEmpty()) {
                // Uri.encode escapes the id, so a b becomes a%20b.
                link += "?post_id=" + android.net.Uri.encode(postId);
            }
        }
        return link;
    }

    @Override
    public void onCrashReport(JavaCrashInfo event) {
    }

    @Override
    public void onStatistic(AnrData anr) {
    }

    @Override
    public void onNativeEvent(NativeCrashStat event) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public long getUid() {
        // Always 0; no user id is supplied here.
        return 0;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public AppHelper getExtras() {
        // A new AppHelper is created on every call.
        return new AppHelper();
    }

    @Override
    public OkHttpClient getHttpClient() {
        return null;
    }
}
