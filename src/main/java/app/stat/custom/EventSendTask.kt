/*
 * Converts stored event records into CustomEvent objects, groups them by client version, filters
 * them per sender, packs each group into a common event and passes it to dispatcher.cacheAndSend.
 * Records come from the constructor, or from the cache for packer.type when that list is null. The
 * whole loaded batch is then deleted from the SharedPreferences or database store, chosen by the
 * same database test used when saving, and StatEngine.enqueueEvent is called again with the same
 * priority and packer.
 */
package app.stat.custom

import android.util.Log
import app.core.telephony.AbFlags
import app.device2.AppHelper
import app.event.EventCache
import app.httpstat.StatUtils
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import sg.bigo.sdk.stat.packer.DataPacker
import sg.bigo.sdk.stat.sender.SendCallback

class EventSendTask(
    @JvmField val priority: Int,
    @JvmField val events: List<EventCache>?,
    @JvmField val engine: StatEngine,
    @JvmField val packer: DataPacker,
    @JvmField val callback: SendCallback?,
    @JvmField val immediate: Boolean) : () -> Unit {
    override fun invoke() {
        // A null list means the cache is read for this packer type. A list supplied by
        // EventReportTask is used as is.
        val cachedEvents: List<EventCache> = events ?: engine.dispatcher.cacheManager.loadEvents(packer.type)
        if (cachedEvents.isNotEmpty()) {
            val uploadEvents = ArrayList<CustomEvent>()
            for (item in cachedEvents) {
                val context = engine.context
                val config = engine.config
                val session = engine.session
                val eventId = item.eventId
                val extras = engine.extras
                val eventMap = StatUtils.jsonToMap(item.event)
                // Entries whose stored JSON does not parse to a map are not uploaded. They are
                // still deleted below, because deletion walks cachedEvents and not uploadEvents.
                val customEvent = if (eventMap != null) {
                    // The app version code is placed into the map under this key so that it
                    // travels with the event until grouping, where it is removed again and never
                    // uploaded as event info.
                    eventMap["bb423e061e09d0b0"] = AppHelper.getVersionCode(context).toString()
                    val event = CustomEvent()
                    event.eventId = eventId
                    event.fillNecessaryFields(context, config)
                    // The provider receives a read-only view of the map; any entries it returns
                    // are merged in and overwrite keys of the same name.
                    config.infoProvider.getCommonEventMapExtraInfo(eventId, Collections.unmodifiableMap(eventMap))?.let { eventMap.putAll(it) }
                    for ((key, value) in eventMap) {
                        // Null map values are uploaded as the literal string "NULL".
                        event.eventInfo[key] = value ?: "NULL"
                    }
                    if (AbFlags.isCurWorkAvailable()) {
                        @Suppress("UNCHECKED_CAST")
                        val abExtras = AbFlags.getAbFlags() as HashMap<String, String>
                        if (extras.isNotEmpty()) {
                            abExtras.putAll(extras)
                        }
                        event.fillExtraFields(context, config, session, abExtras)
                    } else {
                        event.fillExtraFields(context, config, session, extras)
                    }
                    event
                } else {
                    null
                }
                if (customEvent != null) {
                    uploadEvents.add(customEvent)
                }
            }
            // Events are grouped by version code so each batch reports a single version
            val versionGroups = HashMap<String, ArrayList<CustomEvent>>()
            if (uploadEvents.isNotEmpty()) {
                for (uploadEvent in uploadEvents) {
                    // A missing version entry falls back to "1".
                    var version = uploadEvent.eventInfo.remove("bb423e061e09d0b0")
                    if (version == null) {
                        version = "1"
                    }
                    val fixVersion = uploadEvent.eventInfo.remove("__stat_fix_version_code__")
                    // A non-empty fix version overrides the group key, so fix "120" yields
                    // "__stat_fix_version_code__120", while an empty one keeps the normal version.
                    if (fixVersion != null) {
                        if (fixVersion.length > 0) {
                            version = "__stat_fix_version_code__" + fixVersion
                        }
                    }
                    val uploadList = versionGroups.getOrPut(version) {
                        ArrayList()
                    }
                    uploadList.add(uploadEvent)
                }
            }
            if (versionGroups.isNotEmpty()) {
                AppHelper.logDebug(CacheMergeMessage(this, cachedEvents, versionGroups))
                for (group in versionGroups.entries) {
                    for (sender in engine.config.senders) {
                        val config = engine.config
                        // When config.commonEvent is set, the same object is refilled for every
                        // group and sender; otherwise a new DefaultCommonEvent is built each time.
                        val commonEvent = config.commonEvent ?: DefaultCommonEvent()
                        val enabledEvents = ArrayList<CustomEvent>()
                        for (event in group.value) {
                            // Each sender decides per event from the rollout step and configs, the
                            // common event's uri and the event id, with a null id passed as an
                            // empty string.
                            if (sender.sendEnabled(engine.rollOutConfig.step, engine.rollOutConfig.configs, commonEvent.uri(), event.eventId ?: "")) {
                                enabledEvents.add(event)
                            }
                        }
                        if (enabledEvents.isNotEmpty()) {
                            commonEvent.fillNecessaryFields(engine.context, engine.config)
                            commonEvent.fillExtraFields(engine.context, engine.config, engine.session, engine.extras)
                            commonEvent.events = enabledEvents
                            val dispatcher = engine.dispatcher
                            if (group.key.startsWith("__stat_fix_version_code__")) {
                                // Stripping the prefix turns "__stat_fix_version_code__120" back
                                // into clientVersion "120".
                                commonEvent.clientVersion = group.key.replace("__stat_fix_version_code__", "")
                            }
                            val packageVersion = AppHelper.getVersionCode(engine.context).toString()
                            val eventVersion = commonEvent.clientVersion ?: ""
                            // A null clientVersion compares as "", so it always differs from the
                            // package version and every event in the group is flagged.
                            if (packageVersion != eventVersion) {
                                for (sentEvent in commonEvent.events!!) {
                                    sentEvent.logExtra.put("version_code_diff", "1")
                                    sentEvent.logExtra.put("version_code_pkg_info", AppHelper.getVersionCode(engine.context).toString())
                                }
                            }
                            val packed = dispatcher.eventCreator.packCommonEvent(engine.context, packer, commonEvent, engine.extras)
                            // Event ids that are null are left out of the id list given to the
                            // dispatcher.
                            val eventIds = commonEvent.events?.mapNotNull {
                                it.eventId
                            } ?: emptyList()
                            dispatcher.cacheAndSend(packed, priority, commonEvent.uri(), eventIds, packer.type, sender, immediate, callback)
                        }
                    }
                }
            }
            // This runs after every group has been handed to dispatcher, or when no entry
            // parsed. It removes the whole loaded batch, including events that failed to parse or
            // that every sender filtered out.
            val cacheManager = engine.dispatcher.cacheManager
            if (cacheManager.database == null) {
                val prefsCache = cacheManager.prefsEventCache
                try {
                    val editor = prefsCache.prefs.edit()
                    for (item in cachedEvents) {
                        // Keys come from buildKey(), matching how EventReportTask stored each
                        // record in SharedPreferences.
                        editor.remove(item.buildKey())
                    }
                    editor.apply()
                } catch (e: Throwable) {
                    if (AppHelper.logLevel <= Log.WARN) {
                        val logger = AppHelper.statLogger
                        val message = "PrefsEventCache delete all error: " + e
                        if (logger != null) {
                            logger.warn(message)
                        } else {
                            Log.w("StatClient", message)
                        }
                    }
                }
            } else {
                val dbCache = cacheManager.dbEventCache
                try {
                    val repository = dbCache.repository
                    if (repository != null) {
                        repository.removeEvents(*cachedEvents.toTypedArray())
                    }
                } catch (e: Throwable) {
                    if (AppHelper.logLevel <= Log.WARN) {
                        val logger = AppHelper.statLogger
                        val message = "EventCache delete " + cachedEvents + " error: " + e
                        if (logger != null) {
                            logger.warn(message)
                        } else {
                            Log.w("StatClient", message)
                        }
                    }
                }
            }
            // The engine is notified again after each processed batch; nothing happens here when
            // the loaded list was empty.
            StatEngine.enqueueEvent(engine, priority, packer)
        }
    }

}
