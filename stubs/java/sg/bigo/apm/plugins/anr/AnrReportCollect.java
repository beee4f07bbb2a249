/*
 * Stand-in for the ANR report collector of the APM plugin SDK, which cannot be had here: only the
 * members the app reaches by reflection. It keeps the last UI-block/ANR reports with their time
 * and hands them out as a JSON array; attachBaseTime is the process start in epoch ms.
 */
package sg.bigo.apm.plugins.anr;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Map;

import plugin.ParamsProvider;

public final class AnrReportCollect {

    private static final int MAX_REPORTS = 10;

    private static final ArrayDeque<JSONObject> reports = new ArrayDeque<>();

    public static long attachBaseTime = System.currentTimeMillis()
            - (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() : 0L);

    private AnrReportCollect() {
    }

    static void blockMainThread(ParamsProvider event) {
        JSONObject report = new JSONObject();
        try {
            report.put("time", System.currentTimeMillis());
            for (Map.Entry<String, String> entry : event.getParams().entrySet()) {
                report.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            return;
        }
        synchronized (reports) {
            reports.addLast(report);
            if (reports.size() > MAX_REPORTS) {
                reports.removeFirst();
            }
        }
    }

    static Object getReportData() {
        synchronized (reports) {
            return new JSONArray(reports).toString();
        }
    }
}
