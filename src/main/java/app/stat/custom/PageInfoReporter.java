/*
 * Sends the recorded page list once as event 010107001 and then clears its source. The list comes
 * either from the JSON text saved in the store's prefs under current_page_info or from the
 * in-memory pageInfoList. StatEngine submits it with fromStorage true at construction when page
 * tracing is enabled. When the source is empty or absent, nothing is sent and nothing is cleared.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;
import sg.bigo.sdk.stat.StatClient;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public final class PageInfoReporter implements Function0<Unit> {
    public final StatEngine engine;
    public final boolean fromStorage;

    public PageInfoReporter(StatEngine engine, boolean fromStorage) {
        this.engine = engine;
        this.fromStorage = fromStorage;
    }

    @Override
    public final Unit invoke() {
        Map params = Collections.emptyMap();

        if (fromStorage) {
            String storedPages = engine.getStore().prefs.getString("current_page_info", null);
            if (storedPages != null) {
                try {
                    // Round-tripping through JSONArray checks the stored text. A parse failure
                    // leaves params empty, so nothing is reported and the stored text stays in
                    // place.
                    params = MapsKt.mapOf(new Pair<>("page_list", new JSONArray(storedPages).toString()));
                } catch (Exception ignored) {
                    // malformed stored page info is not reported
                }
            }
        } else {
            CopyOnWriteArrayList<HashMap<String, Object>> pageInfoList = engine.getStore().pageInfoList;
            if (pageInfoList.size() > 0) {
                // Each page's HashMap becomes a JSON object in the array sent as page_list.
                params = MapsKt.mapOf(new Pair<>("page_list", new JSONArray(pageInfoList).toString()));
            }
        }
        if (!params.isEmpty()) {
            // Uses the same defaults as the lifetime report: MAX_PRIORITY, not immediate, no
            // callback and the config's default packer.
            StatEngine.reportWithDefaults(this.engine, "010107001", CollectionsKt.listOf(params), StatClient.MAX_PRIORITY, false, null, 56);
            if (fromStorage) {
                // clear() removes every entry in prefs, not only current_page_info.
                engine.getStore().prefs.edit().clear().apply();
            } else {
                engine.getStore().pageInfoList.clear();
                // The stored copy holds the same pages; cleared so the next start does not send
                // them again.
                engine.getStore().prefs.edit().clear().apply();
            }
        }
        return Unit.INSTANCE;
    }
}
