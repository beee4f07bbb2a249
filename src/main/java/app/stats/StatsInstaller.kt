/*
 * Sets up the APM hub with three plugins: crash, app boot and UI block. It routes their events
 * through pluginListener into reportEvent. reportEvent sends each event to the stat client under
 * its own event id. init records the process start time before ApmHub.init. scheduleDelayedReport
 * runs flush after a 3000 ms delay, and flush asks the crash plugin to resend its stored reports.
 */
package app.stats

import android.app.Application
import android.os.SystemClock
import anr.BlockInfo
import anr.UiBlockMonitor
import apm.core.ApmHub
import apm.core.ApmModes
import apm.core.ApmConfig
import apm.listener.PluginEventListener
import app.boot.AppBootPlugin
import app.boot.BootTrace
import app.crash.CrashConfig
import app.crash.CrashPlugin
import app.crash2.AnrStat
import app.crash2.CrashStat
import app.log.GlobalLogger
import app.stat2.StatManager
import env.AppEnv
import com.google.gson.GsonBuilder
import plugin.PluginBase
import plugin.StartupTask
import sg.bigo.core.task.AppExecutors
import v4.FeatureFlags

object StatsInstaller {

    @JvmField
    var processStartTime = 0L

    @JvmField
    val pluginListener: PluginEventListener = object : PluginEventListener() {
        override fun onEvent(plugin: PluginBase, event: StartupTask) {
            reportEvent(plugin, event)
        }
    }

    @JvmStatic
    fun reportEvent(plugin: PluginBase, event: StartupTask) {
        // Unless apmDisabled is set, each event is logged as JSON, with a new Gson built on every
        // call.
        if (!FeatureFlags.apmDisabled) {
            val builder = GsonBuilder()
            GlobalLogger.info(
                "ApmInstaller",
                builder.create().toJson(event)
            )
        }
        when {
            // Crash and ANR events go out immediately, while boot traces and block info are
            // deferred. A CrashPlugin event of any other type matches this branch and is dropped,
            // without reaching the later branches.
            plugin is CrashPlugin -> when (event) {
                is CrashStat -> StatManager.getStatClient()
                    .reportImmediately("050101999", event.params)
                is AnrStat -> StatManager.getStatClient()
                    .reportImmediately("0501072", event.params)
            }
            plugin is AppBootPlugin -> if (event is BootTrace) {
                StatManager.getStatClient()
                    .reportDefer("0301028", event.params)
            }
            // UI block events are sent only when the event is a BlockInfo. Any other plugin and
            // event pair sends nothing.
            plugin is UiBlockMonitor && event is BlockInfo -> {
                StatManager.getStatClient()
                    .reportDefer("0501071", event.params)
            }
        }
    }

    @JvmStatic
    fun init(application: Application) {
        val envMode = AppEnv.mode
        val apmMode = ApmModes.DEVELOP
        // Develop level only when the environment mode is DEVELOP, otherwise release level
        val level = if (envMode == null || envMode != apmMode) ApmModes.RELEASE.level else ApmModes.DEVELOP.level
        // Process start on the elapsedRealtime clock, read by the plugins' configs below.
        processStartTime = SystemClock.elapsedRealtime()
        // The config passed to CrashPlugin is built here, during init. Passing pluginListener
        // makes every plugin event arrive at reportEvent.
        ApmHub.init(
            application, ApmConfig(level),
            listOf(CrashPlugin(getConfig()), AppBootPlugin(), UiBlockMonitor()), pluginListener
        )
    }

    @JvmStatic
    fun flush() {
        CrashPlugin.CrashPluginAccess.resendStatisReports()
    }

    @JvmStatic
    fun scheduleDelayedReport() {
        // This runs on the executor three seconds later, not on the caller's thread.
        AppExecutors.get().schedule(3000L) {
            this.flush()
        }
    }

    @JvmStatic
    fun getConfig(): CrashConfig = CrashConfig.ConfigFactory.build()
}
