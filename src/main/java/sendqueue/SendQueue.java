/*
 * Owns the sending side: the configured senders, the caches, the tracker and a named task runner,
 * to which it submits an ExpiredCacheTask when built. send routes each event to the first sender
 * whose type matches the event's sender string, records a start entry in the tracker, and passes a
 * callback that feeds the result into SendQueueCallback. That callback moves the follow-up cache
 * work back onto the runner. RefreshTask and the callback tasks share the refreshing flag and
 * sentIds through this object.
 */
package sendqueue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import app.event.CacheManager;
import app.event.EventRecord;
import kotlin.jvm.functions.Function0;
import logging.LogPrinter;
import runtime.ParamChecks;
import app.session.ScheduledTaskRunner;
import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.sender.SendCallback;
import sg.bigo.sdk.stat.sender.Sender;
import app.stat.StatSendTracker;
import app.device2.AppHelper;
import app.core.telephony.MainThreadUtil;

public final class SendQueue {
    /**
     * Optional outer callback; the success and failure tasks forward finished results to it when
     * it is set.
     */
    public SendCallback callback;
    public final Config config;
    public final CacheManager cache;
    public final StatSendTracker eventTracker;
    public final ScheduledTaskRunner executor;
    /**
     * Volatile because RefreshTask sets it and callback tasks and log messages read it; true means
     * a refresh stopped at the 20-event limit and another should follow once nothing is left
     * sending.
     */
    public volatile boolean refreshing;
    public final ArrayList<Sender> senders;
    /**
     * Keys of recent successful sends, capped at 500 by SendSuccessTask and checked by RefreshTask
     * before sending.
     */
    public final ConcurrentLinkedQueue<String> sentIds;
    public final SendQueueCallback internalCallback;

    public SendQueue(CacheManager cache, Config config, StatSendTracker tracker) {
        ParamChecks.checkNotNullParameter("config", config);
        this.config = config;
        this.cache = cache;
        this.eventTracker = tracker;
        this.senders = config.getSenders();
        // The runner's name combines the app key and process suffix, so each app key and process
        // gets its own named runner.
        this.executor = new ScheduledTaskRunner("stat_queue_" + config.getAppKey() + "_" + config.getProcessSuffix(), tracker);
        this.sentIds = new ConcurrentLinkedQueue<>();
        this.internalCallback = new SendQueueCallback(this);
        this.executor.submit(new ExpiredCacheTask(this));
    }

    /**
     * Events with no matching sender are skipped with a warning; they get no tracker entry and no
     * callback, so their cache state stays as the caller left it.
     */
    public final void send(List<EventRecord> batch, final SendCallback listener) {
        sender:
        for (final EventRecord event : batch) {
            // pick the sender whose type matches the event
            Iterator<Sender> it = this.senders.iterator();
            Sender matchingSender = null;
            while (it.hasNext()) {
                Sender candidate = it.next();
                // The first match wins when several senders share a type.
                if (ParamChecks.areEqual(candidate.getType(), event.sender)) {
                    matchingSender = candidate;
                    break;
                }
            }
            SendCallback callback;
            final Sender sender = matchingSender;
            if (sender == null) {
                if (AppHelper.logLevel <= Log.WARN) {
                    String msg = "Not found available sender by type: " + event.sender + " in senders: " + this.senders;
                    LogPrinter logPrinter = AppHelper.statLogger;
                    if (logPrinter != null) {
                        logPrinter.warn(msg);
                        continue sender;
                    } else {
                        Log.w("StatClient", msg);
                        continue sender;
                    }
                }
                continue sender;
            }
            StatSendTracker statSendTracker = this.eventTracker;
            statSendTracker.getClass();
            ParamChecks.checkNotNullParameter("data", event);
            long currentTimeMillis = System.currentTimeMillis();
            // Tracking starts just before sending and is keyed by the record's key, so records
            // that share id 0 (prefs-cached or immediate) stay apart.
            statSendTracker.sendItems.put(event.key(), new StatSendTracker.SendItem(event.id, event, currentTimeMillis, currentTimeMillis));
            // With a listener, the queue's bookkeeping still runs through internalCallback first;
            // the listener is then called on the main thread with the same values.
            if (listener != null) {
                // report to the queue first, then to the caller's listener on the main thread
                callback = new SendCallback() {
                    @Override
                    public final void onFailed(final String sender, final EventRecord event, final long ms, final Throwable error) {
                        ParamChecks.checkNotNullParameter("sender", sender);
                        ParamChecks.checkNotNullParameter("event", event);
                        ParamChecks.checkNotNullParameter("error", error);
                        SendQueue.this.internalCallback.onFailed(sender, event, ms, error);
                        MainThreadUtil.runOnMainThread(new Function0<Unit>() {
                            @Override
                            public final Unit invoke() {
                                listener.onFailed(sender, event, ms, error);
                                return Unit.INSTANCE;
                            }
                        });
                    }

                    @Override
                    public final void onSuccess(final String sender, final EventRecord event, final long ms, final long contentLength) {
                        ParamChecks.checkNotNullParameter("sender", sender);
                        ParamChecks.checkNotNullParameter("event", event);
                        SendQueue.this.internalCallback.onSuccess(sender, event, ms, contentLength);
                        MainThreadUtil.runOnMainThread(new Function0<Unit>() {
                            @Override
                            public final Unit invoke() {
                                listener.onSuccess(sender, event, ms, contentLength);
                                return Unit.INSTANCE;
                            }
                        });
                    }
                };
            } else {
                callback = this.internalCallback;
            }
            sender.send(this.config, event, callback);
        }
    }
}
