/*
 * Turns a batch of event maps into cached event records and either stores them for a later send or
 * hands them straight to an EventSendTask. Each map is copied, sampled by a per-account bucket,
 * checked against config.disableEventIds, size-limited per value and serialized to JSON; a failing
 * map is dropped alone. When not immediate, records go to the database repository if
 * cacheManager.database exists, otherwise into SharedPreferences as Base64 parcels. A successful
 * save ends in a deferred timer post or StatEngine.enqueueEvent. An immediate report, or a failed
 * save, submits EventSendTask to engine.scheduler with the records in hand.
 */
package app.stat.custom

import android.os.Parcel
import android.util.Base64
import android.util.Log
import app.device2.AppHelper
import app.event.EventCache
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject
import sg.bigo.sdk.stat.StatClient
import sg.bigo.sdk.stat.packer.DataPacker
import sg.bigo.sdk.stat.sender.SendCallback

class EventReportTask(
    @JvmField val engine: StatEngine,
    @JvmField val sendMode: Int,
    @JvmField val priority: Int,
    @JvmField val packer: DataPacker,
    @JvmField val eventId: String,
    @JvmField val eventMaps: List<Map<String, String?>>,
    @JvmField val immediate: Boolean,
    @JvmField val callback: SendCallback?) : () -> Unit {
    override fun invoke() {
        AppHelper.logVerbose(ReportEventMessage(this))
        if (eventMaps.isNotEmpty()) {
            // Each map is copied into a mutable HashMap so the sampling key "_p_" can be added
            // without writing into the caller's maps.
            val safeMaps = ArrayList<HashMap<String, String?>>(eventMaps.size)
            for (eventMap in eventMaps) {
                safeMaps.add(HashMap(eventMap))
            }
            val config = engine.config
            val shouldIgnoreEvent: Boolean
            if (safeMaps.isNotEmpty()) {
                // A rate of -1 skips sampling entirely and keeps every map unmarked.
                val sampleRate = engine.getSampleRate(eventId)
                if (sampleRate != -1) {
                    // Sampling: the account hash picks a bucket in 0..99, kept only below the target rate
                    val userIdentifier = AppHelper.getUserIdentifier(config)
                    // The remainder of hashCode by 100 lies in -99..99, so abs gives 0..99; a hash
                    // of -237 gives bucket 37. An empty identifier always lands in bucket 0, so it
                    // is kept whenever the rate is above 0.
                    val bucket = if (userIdentifier.length > 0) Math.abs(userIdentifier.hashCode() % 100) else 0
                    // With a rate of 30, bucket 37 drops the whole batch, while bucket 12 keeps it
                    // and stamps "_p_" = "12" into every map.
                    if (bucket >= sampleRate) {
                        if (AppHelper.logLevel <= Log.DEBUG) {
                            val logger = AppHelper.statLogger
                            val message = "Report Event(" + eventId + ") disable for account rate: " + bucket + ", target: " + sampleRate
                            if (logger != null) {
                                logger.debug(message)
                            } else {
                                Log.d("StatClient", message)
                            }
                        }
                        shouldIgnoreEvent = true
                    } else {
                        val bucketText = bucket.toString()
                        for (safeMap in safeMaps) {
                            safeMap["_p_"] = bucketText
                        }
                        shouldIgnoreEvent = false
                    }
                } else {
                    shouldIgnoreEvent = false
                }
            } else {
                shouldIgnoreEvent = true
            }
            if (!shouldIgnoreEvent) {
                val disableEventIds = config.disableEventIds
                val disabled: Boolean
                // A null filter list disables nothing; a listed eventId drops the whole batch
                // after sampling has already passed.
                if (disableEventIds != null && disableEventIds.contains(eventId)) {
                    if (AppHelper.logLevel <= Log.DEBUG) {
                        val logger = AppHelper.statLogger
                        val message = "Report Event(" + eventId + ") disable by disableEventIds filter"
                        if (logger != null) {
                            logger.debug(message)
                        } else {
                            Log.d("StatClient", message)
                        }
                    }
                    disabled = true
                } else {
                    disabled = false
                }
                if (!disabled) {
                    val eventCaches = ArrayList<EventCache>()
                    val dispatcher = engine.dispatcher
                    for (safeMap in safeMaps) {
                        val formattedEventMap = HashMap<String, String?>()
                        for (keyValue in safeMap.entries) {
                            var formatValue = keyValue.value
                            // Values of 65535 characters or more are replaced by their length, so
                            // a 70000-character value is sent as "EXCEED:70000"; null values pass
                            // through unchanged.
                            if (formatValue != null && formatValue.length >= 65535) {
                                formatValue = "EXCEED:" + formatValue.length
                            }
                            formattedEventMap[keyValue.key] = formatValue
                        }
                        val monitor = dispatcher.monitor
                        var eventJson: String?
                        try {
                            // A map that fails to serialize is logged, recorded on the
                            // dispatcher's monitor and skipped, while the other maps in the batch
                            // still become records.
                            eventJson = JSONObject(formattedEventMap).toString()
                        } catch (e: Exception) {
                            val logger = AppHelper.statLogger
                            val message = "Map to Json error:" + e + ", map: " + formattedEventMap
                            if (logger != null) {
                                logger.error(message)
                            } else {
                                Log.e("StatClient", message)
                            }
                            monitor.recordError(e)
                            eventJson = null
                        }
                        if (eventJson != null) {
                            val currentTimeMillis = System.currentTimeMillis()
                            // Both timestamp arguments take the same current time, and packer.type
                            // is stored so EventSendTask can later reload the entry with
                            // loadEvents(packer.type).
                            eventCaches.add(EventCache(
                                0,
                                config.processName,
                                eventId,
                                eventJson,
                                config.appKey,
                                priority,
                                currentTimeMillis,
                                currentTimeMillis,
                                packer.type))
                        }
                    }
                    if (!immediate) {
                        val cacheManager = dispatcher.cacheManager
                        // The backend is chosen by whether cacheManager.database is null, the same
                        // test EventSendTask uses when it deletes, so entries are removed from the
                        // store they were written to.
                        val saved: Boolean = if (cacheManager.database == null) {
                            val prefsEventCache = cacheManager.prefsEventCache
                            try {
                                val editor = prefsEventCache.prefs.edit()
                                for (item in eventCaches) {
                                    // Each record is stored under its own buildKey(), so a record
                                    // with a key already present replaces the older entry.
                                    val key = item.buildKey()
                                    val parcel = Parcel.obtain()
                                    // The record is marshalled to raw parcel bytes and
                                    // Base64-encoded, because SharedPreferences holds only
                                    // strings; the parcel is recycled once its bytes have been
                                    // copied out.
                                    parcel.setDataPosition(0)
                                    item.writeToParcel(parcel, 0)
                                    val bytes = parcel.marshall()
                                    parcel.recycle()
                                    editor.putString(key, Base64.encodeToString(bytes, Base64.DEFAULT))
                                }
                                // apply() queues the write asynchronously, so the debug log and
                                // the true result do not wait for the data to reach disk.
                                editor.apply()
                                if (AppHelper.logLevel <= Log.DEBUG) {
                                    val logger = AppHelper.statLogger
                                    val message = "PrefsEventCache add $eventCaches"
                                    if (logger != null) {
                                        logger.debug(message)
                                    } else {
                                        Log.d("StatClient", message)
                                    }
                                }
                                true
                            } catch (e: Throwable) {
                                // Any failure while building the edits counts as not saved, which
                                // routes these records to the direct send below.
                                prefsEventCache.monitor.recordError(e)
                                if (AppHelper.logLevel <= Log.WARN) {
                                    val logger = AppHelper.statLogger
                                    val message = "PrefsEventCache add $eventCaches error: $e"
                                    if (logger != null) {
                                        logger.warn(message)
                                    } else {
                                        Log.w("StatClient", message)
                                    }
                                }
                                false
                            }
                        } else {
                            val repository = cacheManager.dbEventCache.repository
                            if (repository == null) {
                                // With a database but no repository, nothing is stored and the
                                // records are sent directly instead.
                                false
                            } else {
                                try {
                                    repository.saveEvents(*eventCaches.toTypedArray())
                                    true
                                } catch (th: Throwable) {
                                    val logger = AppHelper.statLogger
                                    val message = "EventCache add $eventCaches error: $th"
                                    if (logger != null) {
                                        logger.error(message)
                                    } else {
                                        Log.e("StatClient", message)
                                    }
                                    false
                                }
                            }
                        }
                        // Only a successful save can end the task here; an unsaved batch falls
                        // through to the direct send so the records are not lost.
                        if (saved) {
                            // Only deferred reports with fewer than 20 cached events wait. An
                            // immediate report, or a backlog of 20 or more, is enqueued at once.
                            if (sendMode == StatClient.SEND_DEFER) {
                                // The count covers every cached record of this packer type, not
                                // only the ones just added.
                                val cachedEvents = cacheManager.loadEvents(packer.type)
                                if (cachedEvents.size < 20) {
                                    // Report sooner when a cached event has a priority above 50
                                    val delay = if (cachedEvents.firstOrNull { it.priority > StatClient.NORM_PRIORITY } != null) 10000L else 30000L
                                    val deferredTask = DeferredReportRunnable(this)
                                    val deferTimer = engine.deferTimer
                                    val pendingTask = deferTimer.task
                                    val handler = deferTimer.handler
                                    // Any pending deferred runnable is removed first, so only one
                                    // stays posted and each new deferred report restarts the wait.
                                    if (pendingTask != null) {
                                        handler.removeCallbacks(pendingTask)
                                    }
                                    deferTimer.task = deferredTask
                                    handler.postDelayed(deferredTask, delay)
                                    // The new records stay in the cache until the posted runnable
                                    // runs.
                                    return
                                }
                            }
                            // The saved records are left in the cache and only the engine is
                            // notified with this priority and packer.
                            StatEngine.enqueueEvent(engine, priority, packer)
                            return
                        }
                    }
                    // The records are passed along, so EventSendTask uses them instead of
                    // reloading from the cache.
                    val sendTask = EventSendTask(priority, eventCaches, engine, packer, callback, immediate)
                    engine.scheduler.submit(sendTask)
                }
            }
        }
    }

}
