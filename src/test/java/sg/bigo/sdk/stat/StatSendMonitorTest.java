/*
 * Checks the daily send statistics report. A monitor record dated yesterday is written to the
 * stat_monitor_111_ui prefs before the appKey 111 client exists. The first upload must then bring
 * event 050101040 with that record's error and sender counts, its start time and the cache fields.
 * A second upload on the same day must not send it again, and the record must no longer hold
 * yesterday's error.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stat.custom.CustomEvent;

/** J15: the first send of a day reports yesterday's send statistics as 050101040, once. */
@RunWith(RobolectricTestRunner.class)
public class StatSendMonitorTest {

    @Test
    public void theFirstSendOfTheDayReportsYesterdaysStatisticsOnce() throws Exception {
        // 24 hours before now, so updated_ts falls on the previous day. started_ts is one hour
        // earlier still.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        SharedPreferences monitor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("stat_monitor_111_ui", Context.MODE_PRIVATE);
        monitor.edit().putString("data", new JSONObject()
                .put("started_ts", yesterday - 3600_000L).put("updated_ts", yesterday)
                .put("error", new JSONObject().put("Boom", 2))
                .put("YY", new JSONObject().put("total", 3)).toString()).commit();
        try (StatLocalCollector local = new StatLocalCollector()) {
            StatClient client = StatCollector.localClient(111, local.url());
            client.reportImmediately("0999201", Collections.emptyMap(), false, null);

            CustomEvent daily = local.await("050101040");
            assertNotNull("050101040 sent", daily);
            Map<String, String> info = daily.eventInfo;
            // Nested objects arrive as their JSON text, so error {"Boom":2} comes back as the
            // string {"Boom":2}.
            assertEquals("{\"Boom\":2}", info.get("error"));
            assertEquals("{\"total\":3}", info.get("YY"));
            assertEquals(String.valueOf(yesterday - 3600_000L), info.get("started_ts"));
            assertEquals("true", info.get("db_cache_enabled"));
            assertNotNull(info.get("cache_count"));

            client.reportImmediately("0999202", Collections.emptyMap(), false, null);
            assertNotNull(local.await("0999202"));
            // Half a second more lets a second 050101040 arrive before the count.
            Thread.sleep(500);
            assertEquals(1, Collections.frequency(local.eventIds(), "050101040"));
            assertFalse(monitor.getString("data", ""), monitor.getString("data", "").contains("Boom"));
        }
    }
}
