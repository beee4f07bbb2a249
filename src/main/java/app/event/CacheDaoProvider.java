package app.event;

import sg.bigo.sdk.stat.cache.CacheDatabase;

public final class CacheDaoProvider extends a1.h_2 implements z0.a_2 {
    public final CacheDatabase database;

    public CacheDaoProvider(CacheDatabase cacheDatabase) {
        this.database = cacheDatabase;
    }

    @Override
    public final Object a() {
        CacheDatabase cacheDatabase = this.database;
        if (cacheDatabase != null) {
            return cacheDatabase.dataCacheDao();
        }
        return null;
    }
}
