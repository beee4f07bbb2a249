package app.stats

import android.app.Application
import anr.BlockInfo
import anr.UiBlockMonitor
import apm.core.ApmHub
import apm.core.ApmModes
import apm.listener.PluginEventListener
import app.boot.AppBootPlugin
import app.boot.BootTrace
import app.crash.CrashConfig
import app.crash.CrashPlugin
import app.crash2.AnrStat
import app.crash2.CrashStat
import app.log.GlobalLogger
import app.stat2.StatManager
import app.util.ThreadUtils
import env.AppEnv
import json.CollectorBuilder
import plugin.PluginBase
import plugin.PluginEvent
import plugin.WrappedEvent
import sg.bigo.core.task.AppExecutors
import v4.FeatureFlags

object StatsInstaller {

    @JvmField
    var lastReportTime = 0L

    @JvmField
    val pluginListener: PluginEventListener = object : PluginEventListener() {
        override fun onEvent(plugin: PluginBase, event: PluginEvent) {
            reportEvent(plugin, event)
        }
    }

    @JvmStatic
    fun reportEvent(plugin: PluginBase, event: PluginEvent) {
        // The flag gates only the log line. The reports below are sent either way.
        if (!FeatureFlags.apmDisabled) {
            val builder = CollectorBuilder()
            builder.configure()
            GlobalLogger.info(
                "ApmInstaller",
                builder.build().serialize(if (event is WrappedEvent) event.payload() else event)
            )
        }
        when {
            plugin is CrashPlugin -> when (event) {
                is CrashStat -> StatManager.getStatClient()
                    .reportImmediately("050101999", event.toMap())
                is AnrStat -> StatManager.getStatClient()
                    .reportImmediately("0501072", event.toMap())
            }
            plugin is AppBootPlugin -> if (event is BootTrace) {
                StatManager.getStatClient()
                    .reportDefer("0301028", event.toMap())
            }
            plugin is UiBlockMonitor && event is BlockInfo -> {
                StatManager.getStatClient()
                    .reportDefer("0501071", event.toMap())
            }
        }
    }

    @JvmStatic
    fun init(application: Application) {
        val envMode = AppEnv.mode
        val apmMode = ApmModes.valueFor(3)
        // Level 3 only when the environment mode matches, otherwise level 2
        val level = if (envMode == null || envMode != apmMode) 2 else 3
        ApmHub.initializer.init(application, InitConfig(level))
        // The value is written from the task, so it stays 0 until the task runs.
        ThreadUtils.execute(Runnable {
            // nanoTime is monotonic, so this only means something against other nanoTime readings,
            // not as a wall-clock time.
            lastReportTime = System.nanoTime()
        })
    }

    @JvmStatic
    fun flush() {
        CrashPlugin.accessor.resendStatisReports()
    }

    @JvmStatic
    fun scheduleDelayedReport() {
        // Runs flush once, 3000 ms after the call.
        AppExecutors.f().e(3000L) {
            this.flush()
        }
    }

    @JvmStatic
    fun getConfig(): CrashConfig = CrashConfig.Factory.create()
}
