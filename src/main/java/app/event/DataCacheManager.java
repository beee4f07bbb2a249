/*
 * Holds per-app cache settings and a DAO created only on first getDao() call. config and monitor
 * must be non-null, but the database may be null, and getDao() then yields null through
 * CacheDaoProvider. countEvent() keeps a running count per record key.
 */
package app.event;

import runtime.ParamChecks;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.stat.StatSendTracker;
import sg.bigo.sdk.stat.cache.CacheDatabase;
import sg.bigo.sdk.stat.config.Config;

public final class DataCacheManager {
    public final int appKey;
    public final Lazy<EventDao> lazyDao;
    public final ConcurrentHashMap<String, Integer> eventCounts;
    public final StatSendTracker monitor;
    public final String processName;
    public int maxCount;
    public long retentionMillis;

    public DataCacheManager(Config config, CacheDatabase cacheDatabase, StatSendTracker sendMonitor) {
        ParamChecks.checkNotNullParameter("config", config);
        ParamChecks.checkNotNullParameter("monitor", sendMonitor);
        this.monitor = sendMonitor;
        this.lazyDao = LazyKt.lazy(new CacheDaoProvider(cacheDatabase));
        this.appKey = config.getAppKey();
        this.processName = config.getProcessName();
        // 14 days
        this.retentionMillis = 1209600000L;
        this.maxCount = 100000;
        this.eventCounts = new ConcurrentHashMap<>();
    }

    public final EventDao getDao() {
        return this.lazyDao.getValue();
    }

    /**
     * Synchronized so the read and the put act as one step; otherwise two callers could read the
     * same count and lose an increment. An unseen key starts from 0, so its first call stores 1.
     */
    public final synchronized void countEvent(EventRecord eventRecord) {
        String key = eventRecord.key();
        ConcurrentHashMap<String, Integer> counts = this.eventCounts;
        Integer count = counts.get(key);
        if (count == null) {
            count = Integer.valueOf(0);
        }
        counts.put(key, Integer.valueOf(count.intValue() + 1));
    }
}
