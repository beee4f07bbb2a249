/*
 * Receives send results and turns each into a task on the queue's runner, so cache updates,
 * tracker bookkeeping and follow-ups run there and not on the sender's calling thread. A success
 * deletes the event from its cache, records its key in sentIds, closes its tracker entry, forwards
 * the result to the queue's outer callback and may start a new refresh. A failure closes the
 * tracker entry as failed, marks the event state 2 with a fresh timestamp and, for high-priority
 * HTTP events, moves the event to a TCP sender.
 */
package sendqueue;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import app.event.CacheManager;
import app.event.DataCacheManager;
import app.event.EventDao;
import app.event.EventRecord;
import app.event.PrefsDataCache;
import kotlin.jvm.functions.Function0;
import logging.LogPrinter;
import runtime.ParamChecks;
import sg.bigo.sdk.stat.sender.SendCallback;
import sg.bigo.sdk.stat.sender.Sender;
import app.device2.AppHelper;
import sg.bigo.sdk.stat.StatClient;

public final class SendQueueCallback implements SendCallback {
    public SendQueueCallback(SendQueue sendQueue) {
        this.queue = sendQueue;
    }

    @Override
    public final void onFailed(String sender, EventRecord event, long cost, Throwable error) {
        ParamChecks.checkNotNullParameter("sender", sender);
        ParamChecks.checkNotNullParameter("event", event);
        ParamChecks.checkNotNullParameter("error", error);
        this.queue.executor.submit(new SendFailedTask(this, sender, event, error));
    }

    @Override
    public final void onSuccess(String sender, EventRecord event, long cost, long contentLength) {
        ParamChecks.checkNotNullParameter("sender", sender);
        ParamChecks.checkNotNullParameter("event", event);
        this.queue.executor.submit(new SendSuccessTask(this, sender, event, contentLength));
    }

    public final SendQueue queue;

    public static final class SendSuccessTask implements Function0<Unit> {
        @Override
        public final Unit invoke() {
            EventDao dao;
            EventRecord data = this.event;
            CacheManager cache = this.callback.queue.cache;
            cache.getClass();
            ParamChecks.checkNotNullParameter("cache", data);
            int cacheType = data.cacheType;
            // Cache type 1 means the event lives in the prefs cache; any other type is handled by
            // the database cache.
            if (cacheType == 1) {
                PrefsDataCache prefsDataCache = cache.getPrefsDataCache();
                ConcurrentHashMap<String, Integer> keyCounts = prefsDataCache.keyCounts;
                try {
                    SharedPreferences prefs = prefsDataCache.prefs;
                    // apply writes the removal asynchronously; the counter is removed only after
                    // the edit call did not throw.
                    prefs.edit().remove(data.key()).apply();
                    keyCounts.remove(data.key());
                } catch (Exception error) {
                    if (AppHelper.logLevel <= Log.WARN) {
                        String msg = "PrefsDataCache delete " + data + " error: " + error;
                        LogPrinter logPrinter = AppHelper.statLogger;
                        if (logPrinter != null) {
                            logPrinter.warn(msg);
                        } else {
                            Log.w("StatClient", msg);
                        }
                    }
                    // count the failed delete for this key
                    String key = data.key();
                    Integer count = keyCounts.get(key);
                    if (count == null) {
                        count = 0;
                    }
                    // Example: no entry becomes 1 and an entry of 4 becomes 5, after which
                    // RefreshTask no longer picks the event.
                    keyCounts.put(key, Integer.valueOf(count + 1));
                }
            } else {
                DataCacheManager dbCache = cache.getDbCache();
                dbCache.getClass();
                try {
                    dao = dbCache.getDao();
                    if (dao != null) {
                        // A delete that removes no rows, or throws, counts against the event. A
                        // successful delete clears its counter.
                        if (dao.delete(data) <= 0) {
                            dbCache.countEvent(data);
                        } else {
                            dbCache.eventCounts.remove(data.key());
                        }
                    }
                } catch (Throwable error) {
                    dbCache.countEvent(data);
                }
            }
            // remember the most recent 500 sent keys to detect repeats
            ConcurrentLinkedQueue<String> sentIds = this.callback.queue.sentIds;
            // With 500 keys stored, the oldest is dropped before the new key is added, so the size
            // stays at 500.
            if (sentIds.size() >= 500) {
                sentIds.poll();
            }
            sentIds.add(this.event.key());
            // Only a non-negative result from finishSend goes on to logging, the outer callback
            // and the refresh check; otherwise the task ends after the cache delete and the
            // sentIds update.
            long cost = this.callback.queue.eventTracker.finishSend(this.event, "SUCCESS", "SUCCESS");
            if (cost >= 0) {
                if (this.event.priority >= StatClient.MAX_PRIORITY) {
                    AppHelper.logInfo(new MaxPrioritySendSuccessMessage(this, cost));
                } else {
                    AppHelper.logDebug(new SendSuccessMessage(this, cost));
                }
                SendCallback externalCallback = this.callback.queue.callback;
                if (externalCallback != null) {
                    // The third argument is finishSend's result; the fourth is the content length given to
                    // onSuccess.
                    externalCallback.onSuccess(this.sender, this.event, cost, this.contentLength);
                }
                // refreshing was set when RefreshTask stopped at its 20-event limit; once the
                // database and prefs caches report nothing sending, a new refresh is submitted at
                // MIN_PRIORITY.
                if (this.callback.queue.refreshing) {
                    CacheManager cacheManager = this.callback.queue.cache;
                    DataCacheManager dbCache = cacheManager.getDbCache();
                    dbCache.getClass();
                    // If the DAO is missing or its count throws, size stays 0 and only the prefs
                    // sending list decides.
                    int size = 0;
                    try {
                        dao = dbCache.getDao();
                        if (dao != null) {
                            size = dao.size();
                        }
                    } catch (Throwable th) {
                        String msg = "DataCache get sending count error: " + th;
                        if (AppHelper.logLevel <= Log.WARN) {
                            LogPrinter logPrinter = AppHelper.statLogger;
                            if (logPrinter != null) {
                                logPrinter.warn(msg);
                            } else {
                                Log.w("StatClient", msg);
                            }
                        }
                    }
                    // nothing left in flight: refresh the queue
                    if (size + cacheManager.getPrefsDataCache().getSendingEvents().size() == 0) {
                        this.callback.queue.executor.submit(new RefreshTask(this.callback.queue, StatClient.MIN_PRIORITY));
                    }
                }
            }
            return Unit.INSTANCE;
        }

        public final SendQueueCallback callback;

        public final long contentLength;

        public final EventRecord event;

        public final String sender;

        SendSuccessTask(SendQueueCallback callback, String sender, EventRecord event, long contentLength) {
            this.callback = callback;
            this.sender = sender;
            this.event = event;
            this.contentLength = contentLength;
        }
    }

    public static final class SendFailedTask implements Function0<Unit> {
        @Override
        public final Unit invoke() {
            // The failure reason joins the error's simple class name, message and cause with
            // colons; for example an IOException with message timeout and no cause gives
            // IOException:timeout:null.
            long cost = this.callback.queue.eventTracker.finishSend(this.event, "FAILED",
                    (this.error.getClass().getSimpleName() + ":" + this.error.getMessage() + ":" + this.error.getCause()).trim());
            // A negative cost from finishSend skips every step below, so the event's state and
            // sender stay unchanged.
            if (cost >= 0) {
                if (this.event.priority >= StatClient.MAX_PRIORITY) {
                    AppHelper.logWarning(new MaxPrioritySendFailedMessage(this, cost));
                } else {
                    AppHelper.logDebug(new SendFailedMessage(this, cost));
                }
                SendQueue sendQueue = this.callback.queue;
                CacheManager cache = sendQueue.cache;
                cache.getClass();
                EventRecord data = this.event;
                // State 2 is the same value RefreshTask gives timed-out events.
                data.state = 2;
                // updatedTs is the timestamp RefreshTask measures sending age from, so a failed
                // event starts aging again from now.
                data.updatedTs = System.currentTimeMillis();
                cache.updateEvent(data);
                SendCallback externalCallback = sendQueue.callback;
                if (externalCallback != null) {
                    externalCallback.onFailed(this.sender, this.event, cost, this.error);
                }
                // high-priority events that failed over HTTP switch to TCP when a TCP sender exists
                if (ParamChecks.areEqual(this.event.sender, "HTTP") && this.event.priority >= StatClient.MAX_PRIORITY) {
                    // The TCP lookup goes through config.getSenders(), not the queue's senders
                    // list, and takes the first sender whose type is TCP.
                    Iterator<Sender> it = sendQueue.config.getSenders().iterator();
                    Sender tcpSender;
                    while (true) {
                        if (it.hasNext()) {
                            Sender next = it.next();
                            if (ParamChecks.areEqual(next.getType(), "TCP")) {
                                tcpSender = next;
                                break;
                            }
                        } else {
                            tcpSender = null;
                            break;
                        }
                    }
                    if (tcpSender != null) {
                        // The event record itself is changed, so later sends of it route to the
                        // TCP sender; the second updateEvent stores the new sender.
                        this.event.sender = "TCP";
                        cache.updateEvent(data);
                    }
                }
            }
            return Unit.INSTANCE;
        }

        public final SendQueueCallback callback;

        public final Throwable error;

        public final EventRecord event;

        public final String sender;

        SendFailedTask(SendQueueCallback callback, String sender, EventRecord event, Throwable error) {
            this.callback = callback;
            this.sender = sender;
            this.event = event;
            this.error = error;
        }
    }
}
