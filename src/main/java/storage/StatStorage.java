/*
 * Wraps one private SharedPreferences file, named from a prefix, the config's app key and its
 * process suffix. Alongside it are two in-memory collections for page data, which putString does
 * not touch.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sg.bigo.sdk.stat.config.Config;

/**
 * A SharedPreferences file of the stat SDK, one per name, appKey and process suffix
 * (e.g. "stat_monitor_105_ui"). The two-argument form is the page store ("stat_page_…"), which also
 * holds the current page and the pages seen since the last page-list report.
 */
public final class StatStorage {
    public final SharedPreferences prefs;
    /** Written on the main thread and read on the stat worker. */
    public final ConcurrentHashMap<String, Object> currentPage = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a reader iterating the list is not disturbed by an add on another thread.
     */
    public final CopyOnWriteArrayList<HashMap<String, Object>> pageInfoList = new CopyOnWriteArrayList<>();

    public StatStorage(Context context, Config config, String name) {
        // The process suffix is part of the name, so processes with different suffixes never share
        // a file.
        this.prefs = context.getSharedPreferences(name + "_" + config.getAppKey() + "_" + config.getProcessSuffix(), Context.MODE_PRIVATE);
    }

    public StatStorage(Context context, Config config) {
        this(context, config, "stat_page");
    }

    public final void putString(String key, String value) {
        // apply updates the in-memory prefs at once and writes to disk later, so a value can be
        // lost if the process dies first.
        prefs.edit().putString(key, value).apply();
    }
}
