/*
 * Collects string key/value parameters for a stat event and sends them through the stat client,
 * either immediately or deferred. Subclasses supply the event id. The action code is stored both
 * in a field and as the "action" parameter. Each successful send clears the parameter map, so
 * parameters must be added again before the next report.
 */
package video.like.commonlib.stat

import app.log.GlobalLogger
import app.stat2.StatManager
import app.stat2.StatReporter

/**
 * Base reporter for like event
 */
abstract class LikeBaseReporter : StatReporter {
    private var action = 0
    /**
     * When this is null, with, withAll, report and reportDefer all do nothing.
     */
    var param: MutableMap<String, String>? = HashMap<String, String>()
    private var reporterName: String = ""

    abstract fun getEventId(): String

    constructor()
    constructor(action: Int = 0) {
        setAction(action)
    }

    operator fun get(key: String): String? {
        return param?.get(key)
    }

    fun getAction(): Int {
        return action
    }

    open fun getReporterName(): String {
        return reporterName
    }

    open fun setReporterName(reporterName: String) {
        this.reporterName = reporterName
    }

    /**
     * put data into param
     */
    fun setAction(action: Int) {
        this.action = action
        with(ACTION, action.toString())
    }

    /**
     * A null value is stored as the string "null" because Any?.toString() is used. An exception
     * while storing is logged and swallowed, and this is still returned so call chains continue.
     */
    override fun with(key: String, value: Any?): StatReporter {
        return try {
            param?.put(key, value.toString())
            this
        } catch (e: Exception) {
            GlobalLogger.debug(TAG, "$key with error type $value")
            this
        }
    }

    fun withAll(map: Map<String, String>) {
        try {
            // Keys that are already present are overwritten by the values in map.
            param?.putAll(map)
        } catch (e: Exception) {
            GlobalLogger.debug(TAG, "withAll error type $map")
        }
    }

    fun reportWithCommonData() {
        report()
    }

    override fun report() {
        try {
            param?.let {
                GlobalLogger.debug(
                    TAG, "[${getReporterName()}] immediately report action: ${it[ACTION]} all" +
                        " param: $it. report id ${getEventId()}"
                )
                StatManager.getStatClient().reportImmediately(getEventId(), it)
                // The map is cleared only after the client call returns, so the reporter can be
                // reused. If sending throws, the catch skips the clearing and the parameters stay.
                it.clear()
            }
        } catch (e: Exception) {
            GlobalLogger.error(TAG, "report error:$e")
        }
    }

    fun reportDefer() {
        try {
            param?.let {
                GlobalLogger.debug(
                    TAG, "[${getReporterName()}] reportDefer action: ${it[ACTION]} all param: " +
                        "$it. report id ${getEventId()}"
                )
                StatManager.getStatClient().reportDefer(getEventId(), it)
                // As in report(), clearing happens only when the deferred call does not throw.
                it.clear()
            }
        } catch (e: Exception) {
            GlobalLogger.error(TAG, "reportDefer error:$e")
        }
    }

    companion object {
        private const val TAG = "LikeBaseReporter"
        private const val ACTION = "action"
    }
}
