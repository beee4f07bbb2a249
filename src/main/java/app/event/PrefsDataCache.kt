/*
 * Stores EventRecords in a private SharedPreferences file, named per app key and process suffix,
 * as Base64 strings of marshalled Parcel bytes. toBytes is the encoding that writers such as
 * CacheManager.updateEvent and EventDispatcher.cacheAndSend use. Both readers reverse it with
 * Base64 decode, unmarshall, a rewind and EventRecordReader, and then split the records by state:
 * getPendingEvents returns those that are not state 1, and getSendingEvents returns the rest. Any
 * bad entry makes a reader return an empty list.
 */
package app.event

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import app.device2.AppHelper
import app.stat.StatSendTracker
import java.util.concurrent.ConcurrentHashMap
import sg.bigo.sdk.stat.config.Config

class PrefsDataCache(context: Context, config: Config, @JvmField val monitor: StatSendTracker) {
    /**
     * For example, appKey 12 and processSuffix "main" name the file "stat_cache_12_main".
     */
    @JvmField val prefs = context.getSharedPreferences("stat_cache_" + config.appKey + "_" + config.processSuffix, Context.MODE_PRIVATE)
    @JvmField val keyCounts = ConcurrentHashMap<String, Int>()

    /**
     * The priority bound is inclusive and state 1 is excluded. Iteration order is
     * unspecified, so limit takes arbitrary matches, and any undecodable entry empties the whole
     * result.
     */
    fun getPendingEvents(minPriority: Int, limit: Int): List<EventRecord> {
        return try {
            prefs.getAll().values.map { value ->
                val bytes = Base64.decode(value as String, Base64.DEFAULT)
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)
                // The position is rewound to 0 because unmarshall leaves it at the end, and
                // reading from there would fail.
                parcel.setDataPosition(0)
                EventRecord.EventRecordReader.fromParcel(parcel).also { parcel.recycle() }
            }.filter { item -> item.state != 1 && item.priority >= minPriority }.take(limit)
        } catch (e: Exception) {
            if (AppHelper.logLevel <= Log.WARN) {
                val message = "PrefsDataCache getAll priority caches error: $e"
                val logger = AppHelper.statLogger
                if (logger != null) logger.warn(message) else Log.w("StatClient", message)
            }
            // Only Exception is caught here, so Errors still propagate to the caller.
            emptyList()
        }
    }

    /**
     * These are the entries with state 1, the ones getPendingEvents leaves out.
     */
    fun getSendingEvents(): List<EventRecord> {
        return try {
            // Unlike getPendingEvents, there is no priority bound and no limit here: every state-1
            // entry is returned.
            prefs.all.values.map { value ->
                val bytes = Base64.decode(value as String, Base64.DEFAULT)
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                EventRecord.EventRecordReader.fromParcel(parcel).also { parcel.recycle() }
            }.filter { item -> item.state == 1 }
        } catch (e: Exception) {
            if (AppHelper.logLevel <= Log.WARN) {
                val message = "PrefsDataCache getSending list error: $e"
                val logger = AppHelper.statLogger
                if (logger != null) logger.warn(message) else Log.w("StatClient", message)
            }
            emptyList()
        }
    }

    companion object {
        fun toBytes(parcelable: Parcelable): ByteArray {
            val parcel = Parcel.obtain()
            parcel.setDataPosition(0)
            parcelable.writeToParcel(parcel, 0)
            val result = parcel.marshall()
            // marshall() returns its own byte array, so the parcel can be recycled before that
            // array is returned.
            parcel.recycle()
            return result
        }
    }
}
