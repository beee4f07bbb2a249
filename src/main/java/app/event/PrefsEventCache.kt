/*
 * Holds the SharedPreferences file and the send tracker that a preferences-backed event cache
 * works with.
 */
package app.event

import android.content.Context
import android.content.SharedPreferences
import app.stat.StatSendTracker
import sg.bigo.sdk.stat.config.Config

/**
 * Preferences fallback for EventCache rows, one file per appKey and process suffix (apart from
 * PrefsDataCache's file, whose values have another parcel layout).
 */
class PrefsEventCache(context: Context, config: Config, @JvmField val monitor: StatSendTracker) {
    /**
     * Example: appKey 12 and suffix main open stat_event_cache_12_main, which is private to the
     * app.
     */
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("stat_event_cache_" + config.appKey + "_" + config.processSuffix, Context.MODE_PRIVATE)
}
