/*
 * Turns an Event into packed bytes and, for each sender enabled for the event's uri, stores it as
 * one EventRecord and gets it sent. dispatchEvent fills and packs the event once, then calls
 * cacheAndSend for each sender. cacheAndSend assigns a sequence id and tries the database, then
 * preferences. A cached record leads to a RefreshTask on the send queue, and an uncached one is
 * sent directly. Construction shares one CacheManager with the SendQueue, registers the
 * connectivity receiver once per process, triggers a minimum-priority refresh whenever the network
 * becomes available, and lets the monitor pull its event count from the caches.
 */
package app.session

import android.content.Context
import android.content.IntentFilter
import android.util.Base64
import android.util.Log
import app.core.telephony.NetworkUtils
import app.device2.AppHelper
import app.event.CacheManager
import app.event.EventRecord
import app.event.PrefsDataCache
import app.rollout.RollOutConfig
import app.stat.StatSendTracker
import sendqueue.RefreshTask
import sendqueue.SendQueue
import sequence.SequenceGenerator
import sg.bigo.sdk.stat.config.Config
import sg.bigo.sdk.stat.event.Event
import sg.bigo.sdk.stat.event.EventCreator
import sg.bigo.sdk.stat.event.EventFillHelper
import sg.bigo.sdk.stat.packer.DataPacker
import sg.bigo.sdk.stat.sender.SendCallback
import sg.bigo.sdk.stat.sender.Sender
import sg.bigo.sdk.stat.StatClient

class EventDispatcher(
    private val context: Context,
    val config: Config,
    private val session: Session,
    val monitor: StatSendTracker,
    private val rollOutConfig: RollOutConfig
) {
    val eventCreator: EventCreator = EventCreator(config, session)
    val cacheManager: CacheManager = CacheManager(context, config, monitor)
    /**
     * SendQueue gets the same CacheManager, so it works on the same stores this class writes into.
     */
    @JvmField val sendQueue: SendQueue = SendQueue(cacheManager, config, monitor)
    private val appKey: Int = config.appKey
    private val processName: String = config.processName
    private val sequenceGenerator: SequenceGenerator = SequenceGenerator(config)

    init {
        // The connectivity receiver is registered only once per process
        if (!NetworkUtils.receiverRegistered) {
            val applicationContext = context.applicationContext
            NetworkUtils.appContext = applicationContext
            applicationContext?.registerReceiver(NetworkUtils.networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            NetworkUtils.receiverRegistered = true
        }
        // This is an assignment to a shared property, so each new EventDispatcher replaces the
        // listener, and the most recently built one handles network changes.
        NetworkUtils.networkChangeListener = { available: Boolean ->
            if (available) {
                sendQueue.executor.submit(RefreshTask(sendQueue, StatClient.MIN_PRIORITY))
            }
        }
        // The count is computed on demand by reading both stores every time the monitor asks for
        // it.
        monitor.countProvider = { cacheManager.countEvents() }
    }

    fun cacheAndSend(
        payload: ByteArray,
        type: Int,
        eventType: Int,
        eventIds: List<String>,
        prefix: String,
        sender: Sender,
        ignoreCache: Boolean,
        listener: SendCallback?
    ) {
        val sequence = sequenceGenerator.sequence
        // If getAndIncrement throws, the generator is reset and the call is made once more. That
        // second call is not guarded, so a second failure escapes cacheAndSend.
        val sequenceId = try {
            sequence.getAndIncrement()
        } catch (e: Throwable) {
            sequenceGenerator.reset()
            sequence.getAndIncrement()
        }
        val now = System.currentTimeMillis()
        // Exactly one record is built per call. The same timestamp is passed twice, the length is
        // payload.size as a Long, and eventIds are joined with ", ", so an empty list gives "".
        val resultList = listOf(
            EventRecord(
                0,
                appKey,
                processName,
                sequenceId,
                now,
                now,
                type,
                eventType,
                payload.size.toLong(),
                prefix,
                eventIds.joinToString(),
                payload,
                sender.type,
                0,
                0
            )
        )
        var cached = false

        // With ignoreCache set, both stores are skipped and the record always goes straight to
        // sendQueue.send.
        if (!ignoreCache) {
            val dataCache = cacheManager.dbCache
            val dao = dataCache.getDao()
            // A null dao leaves cached false, so the preferences fallback below runs.
            if (dao != null) {
                cached = try {
                    dao.insert(*resultList.toTypedArray())
                    true
                } catch (e: Throwable) {
                    dataCache.monitor.recordError(e)
                    false
                }
                if (AppHelper.logLevel <= Log.DEBUG) {
                    val message = "DataCache add $resultList, success: $cached"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.debug(message) else Log.d("StatClient", message)
                }
            }
            // Falls back to the preferences cache when the database cache is unavailable
            if (!cached) {
                for (pending in resultList) {
                    // Cache type 1 marks a record as held in preferences. CacheManager.updateEvent
                    // uses this to pick the preferences store over the database.
                    pending.cacheType = 1
                }
                val prefsCache = cacheManager.prefsDataCache
                cached = try {
                    val editor = prefsCache.prefs.edit()
                    for (record in resultList) {
                        record.cacheType = 1
                        // The key is key(), so writing the same record again overwrites its
                        // entry.
                        editor.putString(record.key(), Base64.encodeToString(PrefsDataCache.toBytes(record), Base64.DEFAULT))
                    }
                    // apply() returns before the disk write finishes, so cached becomes true once
                    // the in-memory edit has been made.
                    editor.apply()
                    if (AppHelper.logLevel <= Log.DEBUG) {
                        val message = "PrefsDataCache add $resultList"
                        val logger = AppHelper.statLogger
                        if (logger != null) logger.debug(message) else Log.d("StatClient", message)
                    }
                    true
                } catch (e: Throwable) {
                    prefsCache.monitor.recordError(e)
                    if (AppHelper.logLevel <= Log.WARN) {
                        val message = "PrefsDataCache add $resultList error: $e"
                        val logger = AppHelper.statLogger
                        if (logger != null) logger.warn(message) else Log.w("StatClient", message)
                    }
                    false
                }
            }
        }

        // Only the direct-send path receives listener. A cached record is picked up by a
        // RefreshTask with type as its second argument, and listener is never called for it.
        if (cached) {
            sendQueue.executor.submit(RefreshTask(sendQueue, type))
        } else {
            sendQueue.send(resultList, listener)
        }
    }

    fun dispatchEvent(event: Event, priority: Int) {
        val dataPacker: DataPacker = config.dataPacker
        val packType = dataPacker.type

        try {
            // The three fill steps run in order, and a throw stops the ones after it. The event is
            // still packed and sent below, possibly only partly filled.
            event.fillNecessaryFields(context, config)

            val extraField = EventFillHelper.INSTANCE.getEventExtra(event.uri(), null, config, session, true)

            event.fillExtraFields(context, config, session, extraField)

            // Events at or above MAX_PRIORITY are logged at INFO, and lower ones at DEBUG.
            if (priority >= StatClient.MAX_PRIORITY) {
                if (AppHelper.logLevel <= Log.INFO) {
                    val message = "Fill $event, priority: $priority, packType: $packType"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.info(message) else Log.i("StatClient", message)
                }
            } else {
                if (AppHelper.logLevel <= Log.DEBUG) {
                    val message = "Fill $event, priority: $priority, packType: $packType"
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.debug(message) else Log.d("StatClient", message)
                }
            }
        } catch (e: Throwable) {
            monitor.recordError(e)
            AppHelper.logError {
                "Fill $event, priority: $priority, packType: $packType, Error: $e"
            }
        }

        // Packing happens once, and the same bytes are reused for every sender.
        val byteArray = eventCreator.packEvent(dataPacker, event)

        val senders = config.senders
        // Each enabled sender gets its own record, cache entry and sequence id. For example, two
        // enabled senders produce two records with consecutive sequence ids.
        for (sender in senders) {
            if (!sender.sendEnabled(rollOutConfig.step, rollOutConfig.configs, event.uri(), "")) continue

            // Priority is passed as the type, the uri as the event type and the packer's type as
            // the prefix. Caching is not skipped, and there is no listener.
            cacheAndSend(byteArray, priority, event.uri(), emptyList(), packType, sender, false, null)
        }
    }
}
