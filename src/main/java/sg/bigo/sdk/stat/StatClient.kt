/*
 * Acts as the entry point of a statistics SDK for one process. It turns activity resume and pause
 * calls into a started or quit state, and it hands event maps to a lazily built engine for
 * immediate or deferred upload. It also holds the sampling, extras, cache and rollout settings.
 * The constructor creates one Session, one worker runner, a send tracker and a dispatcher, then
 * builds the engine, so the engine and StatComponents share those objects. onResume starts a
 * session and cancels any pending quit, while onPause arms a 30 second quit timer that runs
 * handleQuit, which flushes DAU data and clears the session ids.
 */
package sg.bigo.sdk.stat

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray

import app.stat.custom.AppLifeChangedMessage
import app.stat.custom.AppLifeTimeReporter
import app.stat.custom.DeferTimerExitLog
import app.stat.custom.ExtraSetLog
import app.stat.custom.NullSampleRateLog
import app.stat.custom.PageInfoReporter
import app.stat.custom.SampleRateConfigLog
import app.stat.custom.SampleRateParseError
import app.stat.custom.StatEngine
import app.stat.StatSendTracker
import app.rollout.RollOutConfig
import app.rollout.RollOutUpdateMessage
import sendqueue.ExpiredCacheTask
import sendqueue.RefreshTask
import app.session.ClientGuard
import app.session.AppLifeTimer
import app.session.EventDispatcher
import app.session.HandlerHolder
import app.session.QuitTimerLog
import app.session.ScheduledTaskRunner
import app.session.Session
import app.core.telephony.SimInfoCache
import app.core.telephony.SubscriptionListenerTask
import stat.event.PageReportTask
import stat.event.DauScheduler
import stat.event.DauStopMessage
import stat.event.EventReportTask
import stat.event.InstallCheckTask
import stat.event.RegisterReportTask
import stat.event.LoginReportTask
import stat.event.StatComponents
import app.device2.AppHelper

import kotlin.math.abs

import org.json.JSONArray

import sg.bigo.sdk.stat.config.Config
import sg.bigo.sdk.stat.event.Event
import sg.bigo.sdk.stat.packer.DataPacker
import sg.bigo.sdk.stat.sender.SendCallback

/**
 * Only ctx.applicationContext is kept, in init; the ctx parameter itself is not stored as a field.
 */
class StatClient(ctx: Context, private val config: Config) {
    private val context: Context
    val sessionId: String
        get() = session.sessionId

    /**
     * Volatile so that a write on one thread is seen by reads on others. In this class, onResume
     * moves it from INVALID or QUITED to STARTED, and handleQuit moves it from STARTED to QUITED.
     */
    @Volatile
    var state: Int
        private set
    /**
     * One Session object is passed to both the dispatcher and the engine, so regenerating or
     * clearing its ids here changes what both of them see.
     */
    private val session: Session
    /**
     * Holds the handler and the quit runnable built in init. onPause posts that runnable and
     * onResume removes the same instance.
     */
    private val quitTimer: HandlerHolder
    /**
     * Named from the app key and the process suffix. The same runner is given to the engine, to
     * StatComponents and to the SIM subscription listener task.
     */
    private val worker: ScheduledTaskRunner
    private val rollOutConfig: RollOutConfig
    private val dispatcher: EventDispatcher
    private val appLifeTimer: AppLifeTimer // 应用生命周期统计

    // True only the first time a changed session id is seen; remembers the current id
    val isNewSession: Boolean
        get() {
            val session = session
            val cur = session.sessionId
            // This getter has a side effect. A second read returns false until the id changes
            // again. An empty last-seen id, as on the first read or after a quit, always gives false.
            val isNew = session.lastSeenId.length > 0 && cur.length > 0 && session.lastSeenId != cur
            session.lastSeenId = cur
            return isNew
        }

    /**
     * Stamps foreground and background times on the engine. On foreground, loginTime is always
     * updated, but startTime is updated only when the state is QUITED or INVALID, so a return
     * within the quit delay keeps the old start. The state is read once, and that same value goes
     * into the log message.
     */
    fun appLifeChange(appForeground: Boolean) {
        val engine = eventManager
        val appState = state
        val curTime = System.currentTimeMillis()
        if (appForeground) { // 前台
            engine.loginTime = curTime
            if (appState == STATE_QUITED || appState == STATE_INVALID) {
                // 启动/唤醒
                engine.startTime = System.currentTimeMillis() // 以唤醒时间为app的启动时刻
            }
        } else {
            engine.pauseTime = curTime
            engine.endTime = System.currentTimeMillis()
        }
        AppHelper.logInfo(AppLifeChangedMessage(engine, appState, appForeground))
    }

    /**
     * Measures foreground time on the monotonic elapsedRealtime clock, so changes to the wall
     * clock do not skew it. A timestamp of 0 means that nothing is being measured, and a second
     * foreground call during a measurement only warns. Example: a start at 10000 and a background
     * call at 70000 give a lifeTime of 60000, which is reported as the string "60000" at
     * MAX_PRIORITY.
     */
    fun appLifeTimeChange(appForeground: Boolean) {
        val startTimestamp = appLifeTimer.timestamp
        var newTimestamp = 0L
        var lifeTime = 0L
        if (appForeground) { // 在前台 开始计时
            if (startTimestamp != 0L) {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message =
                        "AppLifeTime, No need reset, StartTime: " + appLifeTimer.timestamp
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.warn(message) else Log.w(
                        "StatClient",
                        message
                    )
                }
            } else {
                newTimestamp = SystemClock.elapsedRealtime()
                appLifeTimer.timestamp = newTimestamp
            }
        } else { //在后台 上报应用生命周期
            lifeTime = SystemClock.elapsedRealtime() - startTimestamp
            run {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message =
                        "AppLifeTime Report AppLifeTime, st: " + startTimestamp + ", lt: " + lifeTime
                    val logger = AppHelper.statLogger
                    if (logger != null) logger.warn(message) else Log.w(
                        "StatClient",
                        message
                    )
                }
            }
            // When no measurement was running, startTimestamp is 0 and lifeTime equals the whole
            // uptime. The startTimestamp > 0 check keeps that value out of the report.
            if (lifeTime > 0 && startTimestamp > 0) { //当上报的时候需要计算出应用当前的生命周期时长
                val data = mapOf(Pair("app_life_time", lifeTime.toString()))
                appLifeTimer.engine.report("010103099", listOf(data), MAX_PRIORITY, null, false, null)
            }
            // newTimestamp is still 0 here, so this resets the timer for the next foreground.
            appLifeTimer.timestamp = newTimestamp
        }
        if (AppHelper.logLevel <= Log.INFO) {
            val message = "handleAppLifeTimeChanged, isStart:" +
                    appForeground + ", st:" + appLifeTimer.timestamp
            val logger = AppHelper.statLogger
            if (logger != null) logger.info(message) else Log.i(
                "StatClient",
                message
            )
        }
    }

    /**
     * Runs from the quit timer after onPause. The state check makes any extra posts harmless,
     * because a later run finds QUITED and only logs. Setting QUITED first means the next onResume
     * counts as a fresh start and gets a new session id.
     */
    private fun handleQuit() {
        if (AppHelper.logLevel <= Log.INFO) {
            val message = "StatClient Quit process:" + config.processName + ", in state: " + state
            val logger = AppHelper.statLogger
            if (logger != null) logger.info(message) else Log.i(
                "StatClient", message
            )
        }
        if (state == STATE_STARTED) { // ignore re-quit
            state = STATE_QUITED
            val dauScheduler: DauScheduler = components.dauScheduler
            AppHelper.logInfo(DauStopMessage(dauScheduler))
            dauScheduler.checkDauReport(false) // 检查是否要上报dau
            // 尝试发送一次（非阻塞）
            val sendQueue = dauScheduler.dispatcher.sendQueue
            sendQueue.executor.submit(RefreshTask(sendQueue, MAX_PRIORITY))
            // The periodic DAU future is cancelled without interrupting a check that is already
            // running. The scheduler's flags and counters are then reset, so the next start begins
            // from zero.
            dauScheduler.dauFuture?.cancel(false)
            dauScheduler.dauFuture = null
            dauScheduler.running = false
            dauScheduler.cacheCheckCount = 0
            dauScheduler.lastDauTime = 0L
            val engine = eventManager
            // The lifetime report is always queued on the engine's scheduler. The page report is
            // queued only when page tracing is on.
            engine.scheduler.submit(AppLifeTimeReporter(engine))
            if (engine.config.pageTraceEnabled) {
                engine.scheduler.submit(PageInfoReporter(engine, false))
            }
            val session = session
            if (AppHelper.logLevel <= Log.DEBUG) {
                val message = "Session(" + session.sessionId + "/" + session.lastSeenId + ") exit"
                val logger = AppHelper.statLogger
                if (logger != null) logger.debug(message) else Log.d(
                    "StatClient", message
                )
            }
            // 将该组件的会话ID置空
            session.sessionId = ""
            session.lastSeenId = ""
        }
    }

    /**
     * Only the UI process arms the quit timer, so other processes never reach handleQuit through
     * this path. Each call posts another delayed quit, and the state check in handleQuit ignores
     * the extra ones.
     */
    fun onPause() {
        if (config.isUIProcess) {
            val timer = quitTimer
            AppHelper.logDebug(QuitTimerLog.INSTANCE)
            timer.handler.postDelayed(timer.task, 30000L) // 启动timer, 退到后台30秒后quit
            val engine = eventManager
            if (engine.config.pageTraceEnabled) {
                val store = engine.store
                val current = store.currentPage
                // The current page is copied before it is cleared, because the history keeps the
                // copy. An empty current page, as after a second onPause with no resume between,
                // adds nothing. The whole history list is written again as one JSON array under
                // current_page_info on every pause.
                if (!current.isEmpty()) {
                    current["end_time"] = System.currentTimeMillis()
                    val one = HashMap(current)
                    current.clear()
                    val history = store.pageInfoList
                    history.add(one)
                    store.prefs.edit()
                        .putString("current_page_info", JSONArray(history).toString()).apply()
                }
            }
        }
    }

    /**
     * Removing the quit runnable means a return within 30 seconds keeps the same state and the
     * same session id. Only the move from QUITED or INVALID to STARTED creates a new session id
     * and queues the install check.
     */
    fun onResume(className: String?) {
        if (config.isUIProcess) {
            // 停止timer
            val timer = quitTimer
            if (AppHelper.logLevel <= Log.DEBUG) {
                val logger = AppHelper.statLogger
                if (logger != null) logger.debug("QuitTimer stop") else Log.d(
                    "StatClient", "QuitTimer stop"
                )
            }
            timer.handler.removeCallbacks(timer.task)
            val isFirst = state == STATE_QUITED || state == STATE_INVALID
            if (isFirst) { // start
                state = STATE_STARTED
                session.regenerateSessionId()
            }
            val dauScheduler: DauScheduler = components.dauScheduler
            // If the DAU scheduler fails to start, the error is logged and recorded and a DAU
            // check still runs, so the failure does not propagate out of onResume.
            try {
                dauScheduler.start()
            } catch (e: Throwable) {
                val logger = AppHelper.statLogger
                if (logger != null) {
                    logger.error("DauScheduler start failed, error: $e")
                } else {
                    Log.e("StatClient", "DauScheduler start failed, error: $e")
                }
                dauScheduler.checkDauReport(false)
                components.dispatcher.monitor.recordError(e)
            }
            if (isFirst) {
                components.scheduler.submit(InstallCheckTask(components))
            }
            val engine = eventManager
            if (engine.config.pageTraceEnabled) {
                val current = engine.store.currentPage
                current.clear()
                // A null class name is stored as an empty string. start_time pairs with the
                // end_time that onPause writes when the page is moved into the history.
                current["class_name"] = className ?: ""
                current["start_time"] = System.currentTimeMillis()
            }
        }
    }

    fun onUserLogout() {
        val deferTimer = eventManager.deferTimer
        AppHelper.logInfo(DeferTimerExitLog(deferTimer))
        // Run a pending deferred task right away
        val task = deferTimer.task
        // Removing and then reposting the task makes it run as soon as the handler is free instead
        // of after its delay. Nulling the field stops a second call from posting it again.
        if (task != null) {
            val handler = deferTimer.handler
            handler.removeCallbacks(task)
            handler.post(task)
            deferTimer.task = null
        }
    }

    /**
     * Queues a cache refresh at NORM_PRIORITY, which is below the MAX_PRIORITY refresh that
     * handleQuit queues.
     */
    fun refreshCache() {
        val sendQueue = dispatcher.sendQueue
        sendQueue.executor.submit(RefreshTask(sendQueue, NORM_PRIORITY))
    }

    /**
     * The task runs on the components scheduler, not on the calling thread; the install, login and
     * register reports below follow the same path.
     */
    fun reportCustom(event: Event) {
        components.scheduler.submit(EventReportTask(components, event))
    }

    fun reportDau() {
        components.scheduler.submit(PageReportTask(components))
    }

    /**
     * The map is copied with toMutableMap, so the engine gets its own map. This overload passes a
     * null packer, unlike the overload that takes one.
     */
    fun reportDefer(eventId: String, event: Map<String, String>) {
        eventManager.executeDeferReportTask(eventId, listOf(event.toMutableMap()), NORM_PRIORITY, null)
    }

    /**
     * A non-empty versionCode is added under __stat_fix_version_code__, and map plus replaces any
     * existing key of that name. When no dataPacker is given, the config's packer is used, so this
     * always calls the overload that takes a packer.
     */
    fun reportDeferWithFixVersionCode(
        eventId: String,
        event: Map<String, String>,
        versionCode: String,
        dataPacker: DataPacker? = null
    ) {
        val fixedEvent =
            if (versionCode.length > 0) event + mapOf(
                Pair("__stat_fix_version_code__", versionCode)
            ) else event
        reportDefer(eventId, fixedEvent, dataPacker ?: config.dataPacker)
    }

    /**
     * Uses the same tagging and packer fallback as the deferred form, then sends at once. sync and
     * callback are passed through unchanged.
     */
    fun reportImmediatelyWithFixVersionCode(
        eventId: String,
        event: Map<String, String>,
        versionCode: String,
        dataPacker: DataPacker? = null,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        val fixedEvent =
            if (versionCode.length > 0) event + mapOf(
                Pair("__stat_fix_version_code__", versionCode)
            ) else event
        reportImmediately(eventId, fixedEvent, dataPacker ?: config.dataPacker, sync, callback)
    }

    fun reportInstall() {
        components.scheduler.submit(InstallCheckTask(components))
    }

    /**
     * Each event is copied into its own mutable map, and the whole list goes to the engine as one
     * deferred task at NORM_PRIORITY.
     */
    fun reportListDefer(
        eventId: String,
        events: List<Map<String, String>>
    ) {
        val engine = eventManager
        val copies = ArrayList<Map<String, String>>(events.size)
        for (deferEvent in events) {
            copies.add(deferEvent.toMutableMap())
        }
        engine.executeDeferReportTask(eventId, copies, NORM_PRIORITY, null)
    }

    fun reportListDeferWithFixVersionCode(
        eventId: String,
        events: List<Map<String, String>>,
        versionCode: String,
        dataPacker: DataPacker? = null
    ) {
        // With an empty versionCode the caller's list is passed on as it is; otherwise each map
        // gets the tag and is placed in a new list.
        var fixedEvents = events
        if (versionCode.length > 0) {
            val updateEvents = ArrayList<Map<String, String>>(events.size)
            for (deferEvent in events) {
                updateEvents.add(
                    deferEvent + mapOf(
                        Pair("__stat_fix_version_code__", versionCode)
                    )
                )
            }
            fixedEvents = updateEvents
        }
        reportListDefer(eventId, fixedEvents, dataPacker ?: config.dataPacker)
    }

    fun reportListImmediatelyWithFixVersionCode(
        eventId: String,
        events: List<Map<String, String>>,
        versionCode: String,
        dataPacker: DataPacker? = null,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        var fixedEvents = events
        if (versionCode.length > 0) {
            val updateEvents = ArrayList<Map<String, String>>(events.size)
            for (deferEvent in events) {
                updateEvents.add(
                    deferEvent + mapOf(
                        Pair("__stat_fix_version_code__", versionCode)
                    )
                )
            }
            fixedEvents = updateEvents
        }
        reportListImmediately(eventId, fixedEvents, dataPacker ?: config.dataPacker, sync, callback)
    }

    fun reportLogin(type: String) {
        components.scheduler.submit(LoginReportTask(components, type))
    }

    /**
     * Built on first use by the report tasks or the DAU calls. It receives eventManager, which
     * init has already created.
     */
    private val components: StatComponents by lazy {
        StatComponents(
            this@StatClient.context, config, worker, dispatcher, eventManager
        )
    }

    /**
     * 事件引擎, 首次使用时创建
     */
    val eventManager: StatEngine by lazy {
        StatEngine(
            this@StatClient.context, config, session, worker, dispatcher, rollOutConfig
        )
    }

    fun reportRegister(type: String) {
        components.scheduler.submit(RegisterReportTask(components, type))
    }

    /**
     * With isAddToOld false the old extras are dropped first, so a null extra then leaves none at
     * all. Null values are stored as the string NULL, and an existing key is overwritten. Example:
     * old {a=1} with extra {b=null} and isAddToOld true gives {a=1, b=NULL}.
     */
    fun setEventExtra(extra: Map<String, String?>?, isAddToOld: Boolean) {
        val engine = eventManager
        AppHelper.logInfo(ExtraSetLog(extra, isAddToOld))
        val mapExtras = engine.extras
        if (!isAddToOld) {
            mapExtras.clear()
        }
        if (extra != null) {
            for ((key, value) in extra.entries) {
                mapExtras[key] = value ?: "NULL"
            }
        }
    }

    /**
     * Values outside 3..30 days or 1000..150000 rows are ignored without an error, and the old
     * limit stays. The day math uses Long because 30 days is 2,592,000,000 ms, which is more than
     * an Int can hold. Example: 7 days gives 604,800,000 ms.
     */
    fun setExpireTimeAndMaxCount(expireDays: Int, maxCount: Int) {
        val cache = dispatcher.cacheManager.dbCache
        // 保留 3~30 天, 1000~150000 条
        if (3 <= expireDays && 30 >= expireDays) {
            cache.retentionMillis = expireDays * 24L * 3600L * 1000L
        }
        if (1000 <= maxCount && 150000 >= maxCount) {
            cache.maxCount = maxCount
        }
        // The limits are read by the expiry pass, which otherwise runs only when the queue is made.
        dispatcher.sendQueue.executor.submit(ExpiredCacheTask(dispatcher.sendQueue))
    }

    /**
     * Replaces step and rules together, with no merge, and a null rule set is stored as given.
     */
    fun setRollOutConfig(pullStep: Int, configRules: SparseArray<Set<String>>?) {
        val rollOut = rollOutConfig
        AppHelper.logInfo(RollOutUpdateMessage(rollOut, pullStep, configRules))
        rollOut.step = pullStep
        rollOut.configs = configRules
    }

    /**
     * The old rates are cleared first, so a null, empty or unparseable config leaves the rate map
     * empty. Valid entries are gathered in a temporary map and copied in after the loop. If
     * parsing throws partway, the entries read before the failure are still applied. Example:
     * [{"eid":"a","p":30},{"eid":"b","p":100}] keeps only a=30.
     */
    fun setSampleRateConfig(config: String?) {
        val engine = eventManager
        AppHelper.logInfo(SampleRateConfigLog(config))
        val sampleRates = engine.sampleRates
        sampleRates.clear()
        val tempRates = HashMap<String, Int>()
        if (config == null || config.length == 0) {
            AppHelper.logWarning(NullSampleRateLog.instance)
        } else {
            try {
                val rateArray = JSONArray(config)
                val len = rateArray.length()
                for (idx in 0 until len) {
                    val rateSetting = rateArray.optJSONObject(idx)
                    val event = rateSetting.optString("eid")
                    val rate = rateSetting.optInt("p", -1)
                    // Only rates 0..99 are kept. A rate of 0 drops the event for every
                    // identifier, since every bucket is >= 0. If an eid repeats, the later entry
                    // wins.
                    if (event.length > 0 && rate >= 0 && rate < 100) {
                        tempRates[event] = rate
                    }
                }
            } catch (e: Exception) {
                AppHelper.logWarning(SampleRateParseError(e, config))
                engine.dispatcher.monitor.recordError(e)
            }
        }
        sampleRates.putAll(tempRates)
    }

    fun setSendCallback(callback: SendCallback?) {
        dispatcher.sendQueue.callback = callback
    }

    /**
     * 根据采样配置判断事件是否上报，true：可以上报 false：不上报
     *
     * @param eventId
     * @return
     */
    fun shouldReportBySampleConfig(eventId: String): Boolean {
        val engine = eventManager
        val sampleRate = engine.getSampleRate(eventId)
        var filtered = false
        // A rate of -1 skips sampling entirely, so the event is reported.
        if (sampleRate != -1) {
            val userIdentifier = AppHelper.getUserIdentifier(engine.config)
            // The bucket is always 0..99. The remainder lies in -99..99 before abs, so
            // Int.MIN_VALUE never reaches abs. Example: hashCode -1257 gives -57, so the bucket is
            // 57. With a rate of 30 that bucket is filtered, so roughly p of every 100
            // identifiers are reported. An empty identifier falls in bucket 0 and is dropped only
            // when the rate is 0.
            val bucket = if (userIdentifier.length > 0) abs(userIdentifier.hashCode() % 100) else 0
            if (bucket >= sampleRate) {
                filtered = true
            }
        }
        return !filtered
    }

    /**
     * Returns a new ClientGuard bound to this client on every call.
     */
    fun reportBuilder(): ClientGuard {
        return ClientGuard(this)
    }

    /**
     * Deferred send with an explicit packer; the overloads without a packer pass null to the
     * engine instead.
     */
    fun reportDefer(eventId: String, event: Map<String, String>, dataPacker: DataPacker) {
        eventManager.executeDeferReportTask(eventId, listOf(event.toMutableMap()), NORM_PRIORITY, dataPacker)
    }

    /**
     * Sends a single event at once through the engine at NORM_PRIORITY, with the given packer and
     * the sync flag and callback passed through.
     */
    fun reportImmediately(
        eventId: String,
        event: Map<String, String>,
        dataPacker: DataPacker,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        eventManager.report(eventId, listOf(event.toMutableMap()), NORM_PRIORITY, dataPacker, sync, callback)
    }

    /**
     * Form without a packer: the engine receives null for it.
     */
    fun reportImmediately(
        eventId: String,
        event: Map<String, String>,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        eventManager.report(eventId, listOf(event.toMutableMap()), NORM_PRIORITY, null, sync, callback)
    }

    /**
     * Copies every map, as the overload without a packer does, then hands the list to the engine
     * as one deferred task with the given packer.
     */
    fun reportListDefer(eventId: String, events: List<Map<String, String>>, dataPacker: DataPacker) {
        val engine = eventManager
        val copies = ArrayList<Map<String, String>>(events.size)
        for (deferEvent in events) {
            copies.add(deferEvent.toMutableMap())
        }
        engine.executeDeferReportTask(eventId, copies, NORM_PRIORITY, dataPacker)
    }

    /**
     * Sends all events of the list in one engine call at NORM_PRIORITY, each as its own mutable
     * copy.
     */
    fun reportListImmediately(
        eventId: String,
        events: List<Map<String, String>>,
        dataPacker: DataPacker,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        val engine = eventManager
        val copies = ArrayList<Map<String, String>>(events.size)
        for (deferEvent in events) {
            copies.add(deferEvent.toMutableMap())
        }
        engine.report(eventId, copies, NORM_PRIORITY, dataPacker, sync, callback)
    }

    fun reportListImmediately(
        eventId: String,
        events: List<Map<String, String>>,
        sync: Boolean = false,
        callback: SendCallback? = null
    ) {
        val engine = eventManager
        val copies = ArrayList<Map<String, String>>(events.size)
        for (deferEvent in events) {
            copies.add(deferEvent.toMutableMap())
        }
        engine.report(eventId, copies, NORM_PRIORITY, null, sync, callback)
    }

    /**
     * In this class MAX_PRIORITY goes to the quit refresh and to the lifetime and tracker reports,
     * while every caller report uses NORM_PRIORITY.
     */
    companion object {
        // 定义发送优先级，数值越大，优先级越高
        const val MAX_PRIORITY = 100
        const val NORM_PRIORITY = 50
        const val MIN_PRIORITY = 0

        //--------------------------------------
        // 进程/组件状态
        // 未启动或已退出
        const val STATE_INVALID = -1

        // 前台运行中
        const val STATE_STARTED = 1

        // 后台, 已退出
        const val STATE_QUITED = 2

        //--------------------------------------
        // 立即发送
        const val SEND_IMMEDIATELY = 0

        // 缓存发送
        const val SEND_DEFER = 1
    }

    init {
        this.context = ctx.applicationContext
        state = STATE_INVALID
        session = Session()
        // The runnable is created once, so the instance that onResume removes is the same one that
        // onPause posts.
        quitTimer = HandlerHolder(Runnable { handleQuit() })
        // The tracker's callback reads eventManager only when it fires, so the tracker can be
        // built before the engine exists. Its reports go out at MAX_PRIORITY.
        val tracker: StatSendTracker = StatSendTracker(
            this.context, config
        ) { data -> eventManager.report("050101040", listOf(data), MAX_PRIORITY, null, false, null) }
        worker = ScheduledTaskRunner("stat_worker_" + config.appKey + "_" + config.processSuffix, tracker)
        rollOutConfig = RollOutConfig(config.rollOutConfigs)
        dispatcher = EventDispatcher(this.context, config, session, tracker, rollOutConfig)

        // This reads eventManager and so builds the lazy StatEngine here. It must stay after
        // session, worker, dispatcher and rollOutConfig are assigned, because the lazy block passes
        // those fields in. Read earlier, they would still be unset.
        appLifeTimer = AppLifeTimer(eventManager) // 应用生命周期统计
        val logger = config.logger
        val previousLogger = AppHelper.statLogger
        // AppHelper's logger is global, so a second client replaces the logger of the first. The
        // earlier logger receives this error before it is replaced.
        if (previousLogger != null) {
            previousLogger.error(
                "Already set Logger on StatClient instance, if you are use multi instance of StatClient, maybe lost logger of other StatClient instances!"
            )
        }
        // The logger's own level is read but not applied; logging starts at INFO
        logger?.logLevel
        AppHelper.logLevel = Log.INFO
        AppHelper.statLogger = logger
        run {
            if (AppHelper.logLevel <= Log.INFO) {
                val message = "StatClient init with: $config"
                val currentLogger = AppHelper.statLogger
                if (currentLogger != null) currentLogger.info(message) else Log.i(
                    "StatClient",
                    message
                )
            }
        }
        // Register the dual SIM subscription listener once, on API 22 and up
        if (!SimInfoCache.listenerRegistered) {
            // Below API 22 the flag stays false, so each new client logs this warning again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (AppHelper.logLevel <= Log.WARN) {
                    val message =
                        "DualSimInfoUtil not init, current OS Version not supported"
                    val currentLogger = AppHelper.statLogger
                    if (currentLogger != null) currentLogger.warn(message) else Log.w(
                        "StatClient",
                        message
                    )
                }
            } else {
                // The flag is set before the post, so a second client created before the task runs
                // does not post another one.
                SimInfoCache.listenerRegistered = true
                Handler(Looper.getMainLooper())
                    .post(SubscriptionListenerTask(this.context, worker))
            }
        }
        //--------------------------------------
        run {
            // Each call to setRollOutConfig overwrites both step and rules. Because SparseArray
            // keeps its keys in ascending order, only the entry with the largest key remains after
            // the loop. Example: keys 1 and 3 leave step 3 with the rules stored for key 3.
            val rules: SparseArray<SparseArray<Set<String>>>? = config.rollOutConfigs
            if (rules != null) {
                val count: Int = rules.size()
                for (i in 0 until count) {
                    setRollOutConfig(rules.keyAt(i), rules.valueAt(i))
                }
            }
        }
    }
}
