/*
 * Supplies the EventDao to a Kotlin lazy holder: invoke() returns the database's dataCacheDao(),
 * or null when the database passed in was null.
 */
package app.event;

import kotlin.jvm.functions.Function0;

import sg.bigo.sdk.stat.cache.CacheDatabase;

public final class CacheDaoProvider implements Function0<EventDao> {
    public final CacheDatabase database;

    public CacheDaoProvider(CacheDatabase cacheDatabase) {
        this.database = cacheDatabase;
    }

    @Override
    public final EventDao invoke() {
        CacheDatabase cacheDatabase = this.database;
        if (cacheDatabase != null) {
            return cacheDatabase.dataCacheDao();
        }
        return null;
    }
}
