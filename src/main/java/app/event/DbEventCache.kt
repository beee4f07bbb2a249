/*
 * Gathers the event cache DAO together with the appKey and process name, which are read from the
 * config once at construction.
 */
package app.event

import sg.bigo.sdk.stat.cache.CacheDatabase
import sg.bigo.sdk.stat.config.Config

/**
 * Access to the event_cache table of one appKey and process; repository is null without a database.
 */
class DbEventCache(config: Config, database: CacheDatabase?) {
    /**
     * The ?. call yields null when database is null, so users must check repository before using
     * it.
     */
    val repository: EventCacheRepository? = database?.eventCacheDao()
    val appKey: Int = config.appKey
    val processName: String = config.processName
}
