/*
 * Refills the send queue for one priority. It gathers events the prefs and database caches report
 * as sending, fails and cancels those that have waited too long, and stops with refreshing set if
 * 20 or more are still in flight. Otherwise it loads up to 20 pending events, database first and
 * prefs for the rest, and drops keys found in sentIds and events whose retry counter has reached
 * 5. The remaining events are set to state 1 and handed to SendQueue.send with no listener, so
 * their results return through the queue's internal callback.
 */
package sendqueue;

import kotlin.jvm.functions.Function0;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import app.event.CacheManager;
import app.event.DataCacheManager;
import app.event.EventDao;
import app.event.EventRecord;
import app.event.PrefsDataCache;
import logging.LogPrinter;
import runtime.ParamChecks;
import sg.bigo.sdk.stat.sender.Sender;
import app.stat.StatSendTracker;
import app.device2.AppHelper;
import sg.bigo.sdk.stat.StatClient;

public final class RefreshTask implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        DataCacheManager dataCache;
        EventDao dao;
        int priority = this.priority;
        SendQueue sendQueue = this.queue;
        CacheManager cache = sendQueue.cache;
        List<EventRecord> list;
        dataCache = cache.getDbCache();
        dataCache.getClass();
        try {
            dao = dataCache.getDao();
            if (dao != null) {
                list = dao.loadAll();
                // A null result from the DAO is treated like an empty list.
                if (list == null) {
                    list = Collections.emptyList();
                }
            } else {
                list = Collections.emptyList();
            }
        } catch (Throwable th) {
            String msg = "DataCache get sending list error: " + th;
            if (AppHelper.logLevel <= Log.WARN) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.warn(msg);
                } else {
                    Log.w("StatClient", msg);
                }
            }
            list = Collections.emptyList();
        }
        // Prefs events come first, database events after; inFlight is a mutable copy so timed-out
        // entries can be removed from it.
        List sendingEvents = CollectionsKt.plus(cache.getPrefsDataCache().getSendingEvents(), list);
        ArrayList<EventRecord> inFlight = new ArrayList<>(sendingEvents);
        // Milliseconds, the same unit as updatedTs and the thresholds.
        long now = System.currentTimeMillis();
        // base timeout depends on the priority being refreshed
        long timeoutThreshold = priority >= StatClient.MAX_PRIORITY ? 5000 : (priority >= StatClient.MAX_PRIORITY || priority < StatClient.NORM_PRIORITY) ? 30000 : 10000;
        List needRemoveEvents = new ArrayList<>();
        Iterator<EventRecord> it = inFlight.iterator();
        while (it.hasNext()) {
            EventRecord data = it.next();
            long delta = now - data.updatedTs;
            // Example: refreshing a priority below MAX_PRIORITY and not below NORM_PRIORITY gives
            // a base of 10000 ms. An event at MAX_PRIORITY or above then times out after 60000 ms,
            // one between the two after 30000 ms, and one below NORM_PRIORITY after 10000 ms.
            long threshold = data.priority >= StatClient.MAX_PRIORITY ? timeoutThreshold * 6 : (data.priority >= StatClient.MAX_PRIORITY || data.priority < StatClient.NORM_PRIORITY) ? timeoutThreshold : timeoutThreshold * 3;
            // A delta equal to the threshold already counts as timed out.
            if (delta >= threshold) {
                needRemoveEvents.add(data);
            }
        }
        if (!needRemoveEvents.isEmpty()) {
            StatSendTracker statSendTracker = sendQueue.eventTracker;
            statSendTracker.getClass();
            for (EventRecord timedOut : (Iterable<EventRecord>) needRemoveEvents) {
                // Each timed-out event is closed as failed, set to state 2, then cancelled on the
                // sender of its own type.
                statSendTracker.finishSend(timedOut, "FAILED", "SendTimeoutException: Timeout");
            }
            sendQueue.cache.updateStatus(2, needRemoveEvents);
            // Every sender gets a cancel call, possibly with an empty list, holding only the
            // timed-out events whose sender string equals its type.
            for (Sender sender : sendQueue.senders) {
                List senderEvents = new ArrayList<>();
                for (EventRecord event : (Iterable<EventRecord>) needRemoveEvents) {
                    if (ParamChecks.areEqual(event.sender, sender.getType())) {
                        senderEvents.add(event);
                    }
                }
                sender.cancel(senderEvents);
            }
            // Removing them lets the 20-event limit below count only events still within their
            // timeout.
            inFlight.removeAll(needRemoveEvents);
            String msg = "SendQueue remove long time sending data: " + needRemoveEvents;
            if (AppHelper.logLevel <= Log.WARN) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.warn(msg);
                } else {
                    Log.w("StatClient", msg);
                }
            }
        }
        // With 20 or more in flight nothing new is loaded; refreshing is set to true so
        // SendSuccessTask submits a new refresh once the caches report nothing sending.
        if (inFlight.size() >= 20) {
            sendQueue.refreshing = true;
            String msg = "SendQueue is running, remaining: " + inFlight.size() + ", refresh: " + sendQueue.refreshing;
            if (AppHelper.logLevel <= Log.DEBUG) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.debug(msg);
                } else {
                    Log.d("StatClient", msg);
                }
            }
            return Unit.INSTANCE;
        }
        dataCache = cache.getDbCache();
        dataCache.getClass();
        List<EventRecord> legalEvents = Collections.emptyList();
        try {
            dao = dataCache.getDao();
            if (dao != null) {
                // The query is filtered by the cache's app key, the priority being refreshed and
                // the process name.
                List<EventRecord> query = dao.query(dataCache.appKey, priority, dataCache.processName);
                if (query != null) {
                    legalEvents = query;
                }
            }
        } catch (Throwable ignored) {
            // a failed query falls back to the prefs cache below
        }
        // Example: 12 database rows ask the prefs cache for 8 more, while an empty result or a
        // failed query asks for the full 20. With 20 or more rows the prefs cache is not read.
        if (legalEvents.isEmpty()) {
            legalEvents = cache.getPrefsDataCache().getPendingEvents(priority, 20);
        } else if (legalEvents.size() < 20) {
            legalEvents = CollectionsKt.plus(legalEvents, cache.getPrefsDataCache().getPendingEvents(priority, 20 - legalEvents.size()));
        }
        List<EventRecord> dbEventList = legalEvents;
        List<EventRecord> unsentEvents = new ArrayList<>();
        for (EventRecord legalEvent : dbEventList) {
            // sentIds holds keys of recent successful sends; a match is logged and that event is
            // left out so it is not sent again.
            boolean contains = sendQueue.sentIds.contains(legalEvent.key());
            if (contains) {
                String msg = legalEvent + " already sent, maybe repeat";
                if (AppHelper.logLevel <= Log.INFO) {
                    LogPrinter logPrinter = AppHelper.statLogger;
                    if (logPrinter != null) {
                        logPrinter.info(msg);
                    } else {
                        Log.i("StatClient", msg);
                    }
                }
            }
            if (!contains) {
                unsentEvents.add(legalEvent);
            }
        }
        // skip events that already failed 5 times or more
        List<EventRecord> retryingEvents = new ArrayList<>();
        for (EventRecord retryEvent : unsentEvents) {
            CacheManager retryCache = sendQueue.cache;
            retryCache.getClass();
            ParamChecks.checkNotNullParameter("cache", retryEvent);
            int retryCount;
            // Retry counters live in the cache the event belongs to: prefs keyCounts for type 1,
            // the database's eventCounts otherwise. A key with no entry counts as 0, and
            // SendSuccessTask raises these counters when a delete fails.
            if (retryEvent.cacheType == 1) {
                PrefsDataCache prefsDataCache = retryCache.getPrefsDataCache();
                prefsDataCache.getClass();
                Integer count = prefsDataCache.keyCounts.get(retryEvent.key());
                if (count != null) {
                    retryCount = count;
                } else {
                    retryCount = 0;
                }
            } else {
                DataCacheManager dbCache = retryCache.getDbCache();
                dbCache.getClass();
                Integer count = dbCache.eventCounts.get(retryEvent.key());
                if (count != null) {
                    retryCount = count;
                } else {
                    retryCount = 0;
                }
            }
            // Example: a counter of 4 keeps the event in the batch; a counter of 5 drops it.
            if (retryCount < 5) {
                retryingEvents.add(retryEvent);
            }
        }
        ArrayList batch = new ArrayList<>(retryingEvents);
        if (batch.isEmpty()) {
            String msg = "SendQueue refresh for priority[" + priority + "] is empty, remaining: " + inFlight.size() + ", No data to send";
            if (AppHelper.logLevel <= Log.DEBUG) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.debug(msg);
                } else {
                    Log.d("StatClient", msg);
                }
            }
            // Clearing refreshing here means a later successful send does not start another
            // refresh.
            sendQueue.refreshing = false;
            return Unit.INSTANCE;
        }
        if (batch.size() > 1) {
            // The order comes from EventRecord's natural ordering.
            Collections.sort(batch);
        }
        AppHelper.logDebug(new StartSendMessage(batch, inFlight));
        // Events are set to state 1 before they are handed to the senders.
        sendQueue.cache.updateStatus(1, batch);
        // A null listener makes send use the queue's internalCallback for every event.
        sendQueue.send(batch, null);
        return Unit.INSTANCE;
    }

    public final SendQueue queue;

    public final int priority;

    public RefreshTask(SendQueue sendQueue, int priority) {
        super();
        this.queue = sendQueue;
        this.priority = priority;
    }

}
