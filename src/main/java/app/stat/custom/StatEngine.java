/*
 * Turns report calls into EventReportTask or EventSendTask objects and submits them to the
 * ScheduledTaskRunner. It also holds state those tasks share: config, session, extras, sample
 * rates, a defer timer and a lazily created StatStorage. report and reportWithDefaults queue
 * immediate-mode tasks, executeDeferReportTask queues defer-mode ones, and enqueueEvent queues a
 * send task for one priority and packer. The four lifecycle timestamps are public mutable fields
 * that AppLifeTimeReporter reads and then zeroes.
 */
package app.stat.custom;

import android.content.Context;

import app.rollout.RollOutConfig;
import app.session.EventDispatcher;
import app.session.HandlerHolder;
import app.session.ScheduledTaskRunner;
import app.session.Session;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import runtime.ParamChecks;
import storage.StatStorage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sg.bigo.sdk.stat.StatClient;
import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.packer.DataPacker;
import sg.bigo.sdk.stat.sender.SendCallback;

public final class StatEngine {
    public final Context context;
    public final Config config;
    public final Session session;
    public final ScheduledTaskRunner scheduler;
    public final EventDispatcher dispatcher;
    public final RollOutConfig rollOutConfig;
    public final ConcurrentHashMap<String, String> extras;
    public final HandlerHolder deferTimer;
    public final Lazy<StatStorage> lazyStore;
    /**
     * Holds per-name sample rates; getSampleRate returns -1 for any name missing from this map.
     */
    public final ConcurrentHashMap<String, Integer> sampleRates;

    /**
     * startTime, endTime, loginTime and pauseTime are epoch-millisecond stamps compared against
     * System.currentTimeMillis. AppLifeTimeReporter treats a startTime of zero or less as unset.
     */
    public long startTime;

    public long endTime;

    public long loginTime;

    public long pauseTime;

    /**
     * Builds the StatStorage the first time lazyStore is read, so storage is created only on the
     * first getStore call.
     */
    final class StoreInitializer implements Function0<StatStorage> {
        StoreInitializer() {
        }

        @Override
        public final StatStorage invoke() {
            return new StatStorage(context, config);
        }
    }

    public StatEngine(Context context, Config config, Session session, ScheduledTaskRunner scheduler, EventDispatcher dispatcher, RollOutConfig rollOutConfig) {
        this.context = context;
        this.config = config;
        this.session = session;
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        this.rollOutConfig = rollOutConfig;
        this.extras = new ConcurrentHashMap<String, String>();
        this.deferTimer = new HandlerHolder();
        lazyStore = LazyKt.lazy(new StoreInitializer());
        sampleRates = new ConcurrentHashMap<>();
        // With page tracing on, page info persisted in the store's prefs is queued for reporting
        // as soon as the engine is constructed.
        if (config.getPageTraceEnabled()) {
            scheduler.submit(new PageInfoReporter(this, true));
        }
    }

    /**
     * Queues a send task for the given priority and packer, with no callback.
     */
    public static void enqueueEvent(StatEngine engine, int priority, DataPacker packer) {
        EventSendTask task = new EventSendTask(priority, null, engine, packer, null, false);
        engine.scheduler.submit(task);
    }

    /**
     * Queued with send mode SEND_DEFER, which is logged as "defer".
     */
    public final void executeDeferReportTask(
            String eventId,
            List<? extends Map<String, String>> eventMaps,
            int priority,
            DataPacker dataPacker) {
        ParamChecks.checkNotNullParameter("eventId", eventId);
        // A null packer falls back to the config's default packer; report applies the same rule.
        if (dataPacker == null) {
            dataPacker = config.getDataPacker();
        }
        EventReportTask task = new EventReportTask(this, StatClient.SEND_DEFER, priority, dataPacker, eventId, eventMaps, false, null);
        scheduler.submit(task);
    }

    // bits in mask select defaults: 0x4 priority, 0x10 immediate, 0x20 sendCallback
    public static void reportWithDefaults(StatEngine engine, String eventId, List eventMaps, int priority, boolean immediate, SendCallback sendCallback, int mask) {
        // For example, mask 56 (0x38) resets immediate and sendCallback but keeps the given
        // priority. Bit 0x8 is not read.
        if ((mask & 0x4) != 0) {
            priority = StatClient.NORM_PRIORITY;
        }
        if ((mask & 0x10) != 0) {
            immediate = false;
        }
        if ((mask & 0x20) != 0) {
            sendCallback = null;
        }
        // The packer is always passed as null here, so report falls back to
        // config.getDataPacker().
        engine.report(eventId, eventMaps, priority, null, immediate, sendCallback);
    }

    public final StatStorage getStore() {
        return lazyStore.getValue();
    }

    public final int getSampleRate(String name) {
        // Null, empty and unknown names all return -1, so the result alone cannot tell these cases
        // apart.
        boolean empty = name == null || name.length() == 0;
        if (empty) {
            return -1;
        }
        Integer rate = sampleRates.get(name);
        return rate != null ? rate.intValue() : -1;
    }

    public final void report(
            String eventId,
            List<? extends Map<String, String>> eventMaps,
            int priority,
            DataPacker dataPacker,
            boolean immediate,
            SendCallback sendCallback) {
        ParamChecks.checkNotNullParameter("eventId", eventId);
        if (dataPacker == null) {
            dataPacker = config.getDataPacker();
        }
        // Send mode SEND_IMMEDIATELY is logged as an immediate report.
        EventReportTask task = new EventReportTask(this, StatClient.SEND_IMMEDIATELY, priority, dataPacker, eventId, eventMaps, immediate, sendCallback);
        scheduler.submit(task);
    }
}
