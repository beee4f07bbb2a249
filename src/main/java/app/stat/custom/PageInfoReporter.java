package app.stat.custom;

import kotlin.Unit;
import base.KeyValue;
import collections.EmptyMaps;
import func.Producer;
import runtime.BaseEvent;
import util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Reports the page list from the stored preference when fromStorage is set, otherwise from the
 * in-memory list. The source is cleared after reporting.
 */
public final class PageInfoReporter extends BaseEvent implements Producer {
    public final StatEngine reporter;
    public final boolean fromStorage;

    public PageInfoReporter(StatEngine reporter, boolean fromStorage) {
        this.reporter = reporter;
        this.fromStorage = fromStorage;
    }

    @Override
    public final Object invoke() {
        Map params = EmptyMaps.EMPTY_MAP;

        StatEngine engine = this.reporter;
        boolean fromStorage = this.fromStorage;
        if (fromStorage) {
            String storedPages = engine.getStore().prefs.getString("current_page_info", null);
            if (storedPages != null) {
                try {
                    params = CollectionUtils.pairToMap(new KeyValue<>("page_list", new JSONArray(storedPages).toString()));
                } catch (Exception ignored) {
                    // malformed stored page info is not reported
                }
            }
        } else {
            CopyOnWriteArrayList<HashMap<String, Object>> pageInfoList = engine.getStore().pageInfoList;
            if (pageInfoList.size() > 0) {
                params = CollectionUtils.pairToMap(new KeyValue<>("page_list", new JSONArray(pageInfoList).toString()));
            }
        }
        // Nothing is reported or cleared when there are no pages, no stored value, or a stored
        // value that is not a JSON array.
        if (!params.isEmpty()) {
            StatEngine.reportWithDefaults(this.reporter, "010107001", CollectionUtils.singletonList2(params), 100, false, null, 56);
            if (fromStorage) {
                // This removes every key in these preferences, not only current_page_info.
                engine.getStore().prefs.edit().clear().apply();
            } else {
                engine.getStore().pageInfoList.clear();
            }
        }
        return Unit.INSTANCE;
    }
}
