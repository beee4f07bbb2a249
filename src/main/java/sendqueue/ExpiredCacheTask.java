package sendqueue;

import kotlin.jvm.functions.Function0;

import android.util.Log;

import org.json.JSONObject;

import kotlin.Unit;
import app.event.DataCacheManager;
import app.event.EventDao;
import logging.LogPrinter;
import app.stat.StatSendTracker;
import app.device2.AppHelper;

/**
 * Startup task submitted by the SendQueue constructor. It logs how many events are cached, prunes
 * the database cache, and adds the number of removed rows to the tracker's stored totals.
 */
public final class ExpiredCacheTask implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        boolean z = AppHelper.logLevel <= 4;
        SendQueue sendQueue = this.queue;
        if (z) {
            String str = "Creating SendQueue with " + sendQueue.cache.countEvents() + " caches";
            LogPrinter logPrinter = AppHelper.statLogger;
            if (logPrinter != null) {
                logPrinter.info(str);
            } else {
                Log.i("StatClient", str);
            }
        }
        DataCacheManager dbCache = sendQueue.cache.getDbCache();
        StatSendTracker statSendTracker = dbCache.monitor;
        EventDao dao = dbCache.getDao();
        if (dao != null) {
            try {
                // Gets the current time, the retention window and the max count. The return value
                // is treated as the number of rows deleted.
                int deleteRange = dao.deleteRange(System.currentTimeMillis(), dbCache.retentionMillis, dbCache.maxCount);
                if (AppHelper.logLevel <= 4) {
                    String str2 = "Check and Delete expired data cache, count: " + deleteRange;
                    LogPrinter logPrinter2 = AppHelper.statLogger;
                    if (logPrinter2 != null) {
                        logPrinter2.info(str2);
                    } else {
                        Log.i("StatClient", str2);
                    }
                }
                if (deleteRange > 0) {
                    // accumulate the number of expired entries removed so far
                    JSONObject loadData = statSendTracker.loadData();
                    JSONObject optJSONObject = loadData.optJSONObject("count");
                    if (optJSONObject == null) {
                        optJSONObject = new JSONObject();
                    }
                    // Running total: a missing "count" object or key starts at 0, so 3 stored plus
                    // 4 deleted saves 7.
                    optJSONObject.put("del_expired_cache", optJSONObject.optInt("del_expired_cache") + deleteRange);
                    loadData.put("count", optJSONObject);
                    statSendTracker.saveData(loadData);
                }
            } catch (Throwable th) {
                // Any failure, including in the tracker update, is recorded rather than thrown.
                statSendTracker.recordError(th);
            }
        }
        return Unit.INSTANCE;
    }

    public final SendQueue queue;

    public ExpiredCacheTask(SendQueue sendQueue) {
        super();
        this.queue = sendQueue;
    }
}
