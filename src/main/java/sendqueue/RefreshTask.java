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

/**
 * One refresh cycle for a priority. It times out stuck in-flight events and stops if 20 or more
 * remain. Otherwise it loads up to 20 pending events, filters them, and sends them.
 */
public final class RefreshTask implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        DataCacheManager cacheManager2;
        EventDao dao;
        int i = this.priority;
        SendQueue sendQueue = this.queue;
        CacheManager cache = sendQueue.cache;
        List<EventRecord> list;
        cacheManager2 = cache.getDbCache();
        cacheManager2.getClass();
        try {
            dao = cacheManager2.getDao();
            if (dao != null) {
                list = dao.loadAll();
                // A null result, a missing DAO or an exception all yield an empty database list;
                // in-flight events from prefs are still checked.
                if (list == null) {
                    list = Collections.emptyList();
                }
            } else {
                list = Collections.emptyList();
            }
        } catch (Throwable th) {
            String str = "DataCache get sending list error: " + th;
            if (AppHelper.logLevel <= 5) {
                LogPrinter logPrinter = AppHelper.statLogger;
                if (logPrinter != null) {
                    logPrinter.warn(str);
                } else {
                    Log.w("StatClient", str);
                }
            }
            list = Collections.emptyList();
        }
        List disSendingEvents = CollectionsKt.plus(cache.getPrefsDataCache().getSendingEvents(), list);
        ArrayList<EventRecord> originList = new ArrayList<>(disSendingEvents);
        // Milliseconds, the same unit as sortSequence and the thresholds.
        long currentTimeSeconds = System.currentTimeMillis();
        // base timeout depends on the priority being refreshed
        long timeoutThreshold = i >= 100 ? 5000 : (i >= 100 || i < 50) ? 30000 : 10000;
        List needRemoveEvents = new ArrayList<>();
        Iterator<EventRecord> it = originList.iterator();
        while (it.hasNext()) {
            EventRecord data = it.next();
            long delta = currentTimeSeconds - data.sortSequence;
            // The base is scaled by the event's own priority: ×6 at 100 or more, ×3 from 50 to 99,
            // ×1 below 50. With base 30000 that gives 180000, 90000 and 30000 ms; with base 5000
            // it gives 30000, 15000 and 5000 ms.
            long threshold = data.priority >= 100 ? timeoutThreshold * 6 : (data.priority >= 100 || data.priority < 50) ? timeoutThreshold : timeoutThreshold * 3;
            if (delta >= threshold) {
                needRemoveEvents.add(data);
            }
        }
        if (!needRemoveEvents.isEmpty()) {
            StatSendTracker statSendTracker = sendQueue.eventTracker;
            statSendTracker.getClass();
            for (EventRecord timedOut : (Iterable<EventRecord>) needRemoveEvents) {
                // Each timed-out event is closed as failed, set to status 2, then cancelled on the
                // sender of its own type.
                statSendTracker.finishSend(timedOut, "FAILED", "SendTimeoutException: Timeout");
            }
            sendQueue.cache.updateStatus(2, needRemoveEvents);
            for (Sender sender : (Iterable<Sender>) sendQueue.senders) {
                List arrayList = new ArrayList<>();
                for (EventRecord data2 : (Iterable<EventRecord>) needRemoveEvents) {
                    if (ParamChecks.areEqual(data2.sender, sender.getType())) {
                        arrayList.add(data2);
                    }
                }
                sender.cancel(arrayList);
            }
            // Removed so the in-flight count below ignores timed-out events.
            originList.removeAll(needRemoveEvents);
            String msg = "SendQueue remove long time sending data: " + needRemoveEvents;
            if (AppHelper.logLevel <= 5) {
                LogPrinter logPrinter2 = AppHelper.statLogger;
                if (logPrinter2 != null) {
                    logPrinter2.warn(msg);
                } else {
                    Log.w("StatClient", msg);
                }
            }
        }
        // With 20 or more still in flight nothing new is sent. refreshing lets a later
        // SendSuccessTask start a refresh once the queue drains.
        if (originList.size() >= 20) {
            sendQueue.refreshing = true;
            String msg2 = "SendQueue is running, remaining: " + originList.size() + ", refresh: " + sendQueue.refreshing;
            if (AppHelper.logLevel <= 3) {
                LogPrinter logPrinter3 = AppHelper.statLogger;
                if (logPrinter3 != null) {
                    logPrinter3.debug(msg2);
                } else {
                    Log.d("StatClient", msg2);
                }
            }
            return Unit.INSTANCE;
        }
        cacheManager2 = cache.getDbCache();
        cacheManager2.getClass();
        List<EventRecord> legalEvents = Collections.emptyList();
        try {
            dao = cacheManager2.getDao();
            if (dao != null) {
                List<EventRecord> query = dao.query(cacheManager2.appKey, i, cacheManager2.processName);
                if (query != null) {
                    legalEvents = query;
                }
            }
        } catch (Throwable th2) {
            // a failed query falls back to the prefs cache below
        }
        // Tops the batch up from prefs toward 20: 12 database events ask prefs for 8. More than 20
        // database events are not capped here.
        if (legalEvents.isEmpty()) {
            legalEvents = cache.getPrefsDataCache().getPendingEvents(i, 20);
        } else if (legalEvents.size() < 20) {
            legalEvents = CollectionsKt.plus(legalEvents, cache.getPrefsDataCache().getPendingEvents(i, 20 - legalEvents.size()));
        }
        List<EventRecord> dbEventList = legalEvents;
        List<EventRecord> excludeSendEvent = new ArrayList<>();
        for (EventRecord legalEvent : dbEventList) {
            // sentIds holds the keys of the latest 500 successes; matching events are logged and
            // dropped.
            boolean contains = sendQueue.sentIds.contains(legalEvent.key());
            if (contains) {
                String msg3 = legalEvent + " already sent, maybe repeat";
                if (AppHelper.logLevel <= 4) {
                    LogPrinter logPrinter4 = AppHelper.statLogger;
                    if (logPrinter4 != null) {
                        logPrinter4.info(msg3);
                    } else {
                        Log.i("StatClient", msg3);
                    }
                }
            }
            if (!contains) {
                excludeSendEvent.add(legalEvent);
            }
        }
        // skip events that already failed 5 times or more
        List<EventRecord> retryingEvents = new ArrayList<>();
        for (EventRecord retryEvent : excludeSendEvent) {
            CacheManager retryCache = sendQueue.cache;
            retryCache.getClass();
            ParamChecks.checkNotNullParameter("cache", retryEvent);
            int retryCount;
            if (retryEvent.status == 1) {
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
            // An event whose failure counter in its own cache has reached 5 is never picked again.
            if (retryCount < 5) {
                retryingEvents.add(retryEvent);
            }
        }
        ArrayList sendDBEventList = new ArrayList<>(retryingEvents);
        if (sendDBEventList.isEmpty()) {
            String str2 = "SendQueue refresh for priority[" + i + "] is empty, remaining: " + originList.size() + ", No data to send";
            if (AppHelper.logLevel <= 3) {
                LogPrinter logPrinter6 = AppHelper.statLogger;
                if (logPrinter6 != null) {
                    logPrinter6.debug(str2);
                } else {
                    Log.d("StatClient", str2);
                }
            }
            // An empty batch ends the cycle, so SendSuccessTask stops scheduling refreshes.
            sendQueue.refreshing = false;
            return Unit.INSTANCE;
        }
        if (sendDBEventList.size() > 1) {
            // Sorted by EventRecord's natural ordering.
            Collections.sort(sendDBEventList);
        }
        AppHelper.logDebug(new StartSendMessage(sendDBEventList, originList));
        // Events are set to status 1 before they are handed to the senders.
        sendQueue.cache.updateStatus(1, sendDBEventList);
        sendQueue.send(sendDBEventList, null);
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
