/*
 * Runs on the queue's task runner when a SendQueue is built. It logs how many events the cache
 * holds, then asks the database DAO to delete rows using the current time, the retention window
 * and the maximum count. The deleted count is added to a running total kept by the cache's
 * StatSendTracker, and any failure in the delete or the bookkeeping goes to that tracker's
 * recordError.
 */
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

public final class ExpiredCacheTask implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        // countEvents is only called when INFO or a lower level is enabled, so a higher log level
        // skips that cache read.
        boolean logInfo = AppHelper.logLevel <= Log.INFO;
        SendQueue sendQueue = this.queue;
        if (logInfo) {
            String message = "Creating SendQueue with " + sendQueue.cache.countEvents() + " caches";
            LogPrinter logPrinter = AppHelper.statLogger;
            if (logPrinter != null) {
                logPrinter.info(message);
            } else {
                Log.i("StatClient", message);
            }
        }
        DataCacheManager dbCache = sendQueue.cache.getDbCache();
        StatSendTracker statSendTracker = dbCache.monitor;
        EventDao dao = dbCache.getDao();
        // With no DAO nothing is deleted and the stored stats are left untouched.
        if (dao != null) {
            try {
                int deletedCount = dao.deleteRange(System.currentTimeMillis(), dbCache.retentionMillis, dbCache.maxCount);
                if (AppHelper.logLevel <= Log.INFO) {
                    String message = "Check and Delete expired data cache, count: " + deletedCount;
                    LogPrinter logPrinter = AppHelper.statLogger;
                    if (logPrinter != null) {
                        logPrinter.info(message);
                    } else {
                        Log.i("StatClient", message);
                    }
                }
                if (deletedCount > 0) {
                    // accumulate the number of expired entries removed so far
                    JSONObject data = statSendTracker.loadData();
                    JSONObject counts = data.optJSONObject("count");
                    if (counts == null) {
                        counts = new JSONObject();
                    }
                    // Example: a stored total of 3 and 4 new deletions save 7; optInt reads a
                    // missing key as 0, so the first run stores the deleted count itself.
                    counts.put("del_expired_cache", counts.optInt("del_expired_cache") + deletedCount);
                    data.put("count", counts);
                    statSendTracker.saveData(data);
                }
            } catch (Throwable th) {
                // Catching Throwable keeps a failing delete or JSON write from propagating out of
                // invoke; the error is only recorded.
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
