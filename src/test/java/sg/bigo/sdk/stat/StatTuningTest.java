/*
 * Points a client at a local collector and checks how sampling, roll-out blocks, event extras and
 * expiry limits change what leaves the device or stays in its cache. The first test reports five
 * events and compares the ids that arrive. The second writes aged rows straight into the client's
 * SQLite cache and polls until the expiry setting has pruned them.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stat.custom.CustomEvent;

/** J16: the SDK's tuning calls change what is sent. */
@RunWith(RobolectricTestRunner.class)
public class StatTuningTest {

    @Test
    public void samplingRollOutAndExtrasDecideWhatIsSentAndWithWhat() throws Exception {
        try (StatLocalCollector local = new StatLocalCollector()) {
            StatClient client = StatCollector.localClient(112, local.url());
            // No user id: every device falls in sampling bucket 0, kept below a rate of 1, dropped at 0.
            client.setSampleRateConfig("[{\"eid\":\"0999301\",\"p\":0},{\"eid\":\"0999302\",\"p\":1}]");
            SparseArray<Set<String>> blocked = new SparseArray<>();
            // Under key 890001 this blocks one exact id and, through the trailing *, every id
            // starting with 099931, so 0999303 and 0999311 are held back.
            blocked.put(890001, Set.of("0999303", "099931*"));
            client.setRollOutConfig(2, blocked);
            client.setEventExtra(Map.of("exp", "a"), true);
            for (String eventId : List.of("0999301", "0999302", "0999303", "0999311", "0999320")) {
                client.reportImmediately(eventId, Map.of("k", "v"), false, null);
            }

            // Waits for the last event reported.
            CustomEvent last = local.await("0999320");
            assertNotNull(last);
            // Events may land out of order, so the others get half a second before the id list is
            // read.
            Thread.sleep(500);
            assertEquals("a", last.logExtra.get("exp"));
            CustomEvent sampled = local.await("0999302");
            assertNotNull(sampled);
            // The kept event carries its sampling bucket under _p_, 0 here.
            assertEquals("0", sampled.eventInfo.get("_p_"));
            // 0999301 is dropped by rate 0 and 0999303 and 0999311 by the roll-out block, leaving
            // 0999302 and 0999320.
            assertEquals(List.of("0999302", "0999320"), sortedIds(local));
        }
    }

    @Test
    public void expiryLimitsDropOldLowPriorityRowsOnly() throws Exception {
        try (StatLocalCollector local = new StatLocalCollector()) {
            // The collector answers 500, so the report's row stays in data_cache for the copies
            // below.
            local.status.set(500);
            StatClient client = StatCollector.localClient(113, local.url());
            client.reportImmediately("0999331", Map.of("k", "v"), false, null);
            String db = "stat_db_113_ui";
            assertEquals(1, StatCollector.awaitRows(db, "SELECT id FROM data_cache WHERE state = 2", 1).size());
            long day = 24 * 3600 * 1000L;
            long now = System.currentTimeMillis();
            // Each copy takes the original row with a new createdTs, priority and eventIds label;
            // afterwards the original is relabelled fresh_norm, giving three rows: fresh, five
            // days old at priority 50, and twenty days old at priority 100.
            String copy = "INSERT INTO data_cache (appKey, processName, msgid, createdTs, updatedTs, priority, uri, dataLength,"
                    + " packType, eventIds, data, sender, state, cacheType) SELECT appKey, processName, msgid, ?, updatedTs, ?,"
                    + " uri, dataLength, packType, ?, data, sender, state, cacheType FROM data_cache WHERE eventIds = '0999331'";
            StatCollector.exec(db, copy, now - 5 * day, 50, "five_days_norm");
            StatCollector.exec(db, copy, now - 20 * day, 100, "twenty_days_max");
            StatCollector.exec(db, "UPDATE data_cache SET eventIds = 'fresh_norm' WHERE eventIds = '0999331'");

            // A 3-day expiry with a 1000-row cap: the five-day row at priority 50 is expected to
            // go, while the twenty-day row at priority 100 stays, so age alone does not drop
            // high-priority rows.
            client.setExpireTimeAndMaxCount(3, 1000);
            List<String> left = null;
            // Up to 100 polls 100 ms apart, about 10 s, until at most two rows remain.
            for (int i = 0; i < 100 && (left == null || left.size() > 2); i++) {
                Thread.sleep(100);
                left = StatCollector.rows(db, "SELECT eventIds FROM data_cache ORDER BY eventIds");
            }
            assertEquals(List.of("fresh_norm", "twenty_days_max"), left);
        }
    }

    /**
     * Sorts the list eventIds() returns, in place, so arrival order does not matter.
     */
    private static List<String> sortedIds(StatLocalCollector local) {
        List<String> ids = local.eventIds();
        Collections.sort(ids);
        return ids;
    }
}
