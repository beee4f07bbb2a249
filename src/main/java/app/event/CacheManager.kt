/*
 * Keeps stat events in one of two stores: a Room database built once per app key and process
 * suffix, or SharedPreferences entries when the database is off or could not be built. The
 * database is built when the object is constructed, while the four cache wrappers are lazy and
 * only created on first use. countEvents adds up both stores, and loadEvents reads preferences
 * only when database is null and otherwise asks the repository. updateStatus stamps each event and
 * then hands it to updateEvent, which picks a store by cacheType. Every method catches its own
 * errors and returns zero, an empty list or a log line instead.
 */
package app.event

import android.content.Context
import android.os.Parcel
import android.util.Base64
import android.util.Log
import androidx.room.Room
import app.device2.AppHelper
import app.stat.StatSendTracker
import sg.bigo.sdk.stat.cache.CacheDatabase
import sg.bigo.sdk.stat.config.Config

class CacheManager(
    context: Context,
    private val config: Config,
    private val monitor: StatSendTracker
) {
    /**
     * Locking on CacheDatabase.Companion means only one CacheManager in the process can build a
     * database at a time. A null result, from the flag being off or from a failed build, is what
     * sends loadEvents down the preferences path.
     */
    val database: CacheDatabase? = synchronized(CacheDatabase.Companion) {
        if (!config.dbCacheEnabled) {
            null
        } else {
            // For example, appKey 12 and processSuffix "main" give "stat_db_12_main", so each
            // process suffix gets its own database file.
            val dbName = "stat_db_" + config.appKey + "_" + config.processSuffix
            try {
                // The named migration is tried first. If Room finds no migration path it drops and
                // recreates the tables, which loses cached rows. The catch only covers what fails
                // during build(), because Room opens the file later.
                Room.databaseBuilder(context.applicationContext, CacheDatabase::class.java, dbName)
                    .fallbackToDestructiveMigration()
                    .addMigrations(CacheDatabase.MIGRATION_ADD_CACHE_COLUMNS)
                    .build()
            } catch (e: Throwable) {
                // The error is recorded and logged but never rethrown, so the constructor still
                // succeeds and the instance runs without a database.
                monitor.recordError(e)
                val message = "Create Database error: $e"
                val logger = AppHelper.statLogger
                if (logger != null) logger.error(message) else Log.e("StatClient", message)
                null
            }
        }
    }

    val dbEventCache by lazy { DbEventCache(config, database) }
    val prefsEventCache by lazy { PrefsEventCache(context, config, monitor) }

    val dbCache: DataCacheManager by lazy { DataCacheManager(config, database, monitor) }
    val prefsDataCache: PrefsDataCache by lazy { PrefsDataCache(context, config, monitor) }

    /**
     * Kotlin runs initializers in the order they are declared, so database has already been
     * assigned when this block logs whether it exists.
     */
    init {
        if (AppHelper.logLevel <= Log.INFO) {
            val message = "CacheManager init with database: ${database != null}"
            val logger = AppHelper.statLogger
            if (logger != null) logger.info(message) else Log.i("StatClient", message)
        }
    }

    /**
     * Returns a total count of the events.
     */
    fun countEvents(): Int {
        // Both stores are counted whether or not a database exists. For example, 5 rows from the
        // dao plus 3 preference entries return 8. A null dao or any error counts as 0.
        val dataCache = dbCache
        val dataByDatabase: Int = try {
            dataCache.getDao()?.countAll() ?: 0
        } catch (e: Throwable) {
            0
        }

        val prefsCache = prefsDataCache
        val dataByPrefs: Int = try {
            // Every entry is fully decoded just to be counted. A single non-string or undecodable
            // value throws, and that makes the whole preferences count 0 rather than skipping the
            // bad entry.
            prefsCache.prefs.all.map { item ->
                val bytes = Base64.decode(item.value as String, Base64.DEFAULT)
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                EventRecord.EventRecordReader.fromParcel(parcel).also { parcel.recycle() }
            }.size
        } catch (e: Exception) {
            if (AppHelper.logLevel <= Log.WARN) {
                val message = "PrefsDataCache getAllCount error: $e"
                val logger = AppHelper.statLogger
                if (logger != null) logger.warn(message) else Log.w("StatClient", message)
            }
            0
        }

        return dataByDatabase + dataByPrefs
    }

    /**
     * Loads the event list from cache.
     *
     * @param packType the event pack format.
     */
    fun loadEvents(packType: String): List<EventCache> {
        var result: List<EventCache> = emptyList()
        if (database == null) {
            val eventCache = prefsEventCache
            try {
                // Each entry is Base64 of marshalled Parcel bytes. The fields must be read in the
                // exact order they were written: id, appKey, processName, eventId, two timestamps,
                // priority, content, packType. The EventCache constructor takes them in a
                // different order, and null strings become "".
                val caches = eventCache.prefs.all.map { item ->
                    val bytes = Base64.decode(item.value as String, Base64.DEFAULT)
                    val parcel = Parcel.obtain()
                    parcel.unmarshall(bytes, 0, bytes.size)
                    // unmarshall leaves the read position at the end of the data, so it has to be
                    // rewound before any reads.
                    parcel.setDataPosition(0)
                    val id = parcel.readInt()
                    val appKey = parcel.readInt()
                    val processName = parcel.readString() ?: ""
                    val eventId = parcel.readString() ?: ""
                    val createdTime = parcel.readLong()
                    val updatedTime = parcel.readLong()
                    val priority = parcel.readInt()
                    val content = parcel.readString() ?: ""
                    val cachePackType = parcel.readString() ?: ""
                    parcel.recycle()
                    EventCache(id, processName, eventId, content, appKey, priority, createdTime, updatedTime, cachePackType)
                }
                // Entries are filtered by packType and the first 20 are kept, in whatever order
                // getAll yields them. With 30 matching entries, an arbitrary 20 come back. Any
                // failure leaves result empty.
                result = caches.filter { it.packType == packType }.take(20)
            } catch (e: Exception) {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message = "PrefsEventCache getAll priority caches error: $e"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.warn(message) else Log.w("StatClient", message)
                }
            }
        } else {
            // A null repository, a null query result or any thrown error all leave the empty list,
            // and errors here are not logged.
            val eventCache = dbEventCache
            try {
                val repository = eventCache.repository
                if (repository != null) {
                    val events = repository.queryEvents(eventCache.appKey, eventCache.processName, packType)
                    if (events != null) {
                        result = events
                    }
                }
            } catch (e: Throwable) {
            }
        }
        return result
    }

    /**
     * Updates an event.
     */
    fun updateEvent(event: EventRecord) {
        // Cache type 1 means the record is stored in preferences and is rewritten under its cacheKey.
        // Any other type goes to the database, and nothing happens if there is no dao.
        if (event.cacheType == 1) {
            val cache = prefsDataCache
            try {
                val editor = cache.prefs.edit()
                event.cacheType = 1
                // The entry is written under event.key(), the same key cacheAndSend uses, so the
                // stored copy is overwritten in place rather than duplicated.
                editor.putString(event.key(), Base64.encodeToString(PrefsDataCache.toBytes(event), Base64.DEFAULT))
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later getAll already sees the change.
                editor.apply()
                if (AppHelper.logLevel <= Log.DEBUG) {
                    val message = "PrefsDataCache update $event"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.debug(message) else Log.d("StatClient", message)
                }
            } catch (e: Throwable) {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message = "PrefsDataCache update $event error: $e"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.warn(message) else Log.w("StatClient", message)
                }
            }
        } else {
            val dataCache = dbCache
            try {
                val dao = dataCache.getDao()
                if (dao != null) {
                    dao.update(event)
                }
            } catch (e: Throwable) {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message = "DataCache update $event failed: $e"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.warn(message) else Log.w("StatClient", message)
                }
            }
        }
    }

    /**
     * Updates the events' status.
     *
     * @param state the state value to set on each event.
     * @param events the events to update.
     */
    fun updateStatus(state: Int, events: List<EventRecord>) {
        // A state of 1 moves events from
        // PrefsDataCache.getPendingEvents to getSendingEvents.
        events.forEach { event ->
            event.state = state
            // Each event reads the clock separately, so events in one call can end up with
            // slightly different timestamps.
            event.updatedTs = System.currentTimeMillis()
            // updateEvent catches its own errors, so one failing event does not stop the rest of
            // the list.
            updateEvent(event)
        }
    }
}
