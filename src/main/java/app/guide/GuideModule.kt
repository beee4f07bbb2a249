/*
 * Registers a log uploader and an HTTP sender in the shared component registry, installs a path
 * listener on the upload reporter, and queues a background task. It also reports the current
 * wpShowed flag as a stat event and then clears it.
 */
package app.guide

import android.content.Context
import app.core.init.ComponentRegistry
import app.guide4.GuideDynamicModule
import app.log.GlobalLogger
import app.log.LogFacade
import app.logupload.LogUploader
import app.logupload.UploadReporter
import app.logupload.UploadService
import app.stat2.StatManager
import app.task.BackgroundTask
import http.client.DefaultHttpSender
import http.client.HttpSender
import http.core.ClientProvider
import sg.bigo.core.task.AppExecutors
import java.util.LinkedHashMap
import rx.Subscription

object GuideModule {
    @JvmField var subscription: Subscription? = null
    @JvmField var wpShowed = false
    @JvmField val task = BackgroundTask(4)

    @JvmStatic fun initialize(context: Context) {
        val logUploader = LogUploader(context)
        val canonicalName = UploadService::class.java.canonicalName
        val components = ComponentRegistry.components
        // the first registration under a name wins
        if (!components.containsKey(canonicalName)) {
            components.put(canonicalName, logUploader)
        }
        // The returned instance is discarded; the call runs before the listener is assigned.
        UploadReporter.getInstance()
        UploadReporter.listener = PathBuilder()
        AppExecutors.get().execute(2, BackgroundTask(1))
    }

    @JvmStatic fun registerProvider(context: Context) {
        val httpSender = DefaultHttpSender(ClientProvider(context))
        val canonicalName = HttpSender::class.java.canonicalName
        val components = ComponentRegistry.components
        // This uses the same check as initialize, so a sender registered earlier stays and the one
        // built here is dropped.
        if (!components.containsKey(canonicalName)) {
            components.put(canonicalName, httpSender)
        }
    }

    @JvmStatic fun reportWpShown() {
        val params = LinkedHashMap<String, String>()
        // The flag is sent as the text "true" or "false".
        params["wp_show"] = wpShowed.toString()
        StatManager.getStatClient().reportImmediately("0501050", params)

        GlobalLogger.debug(
            "ServiceDauScheduler",
            "wpShowed: $wpShowed -> false, subscription:${subscription?.isUnsubscribed?.not()}"
        )
        // The flag is cleared only after the report and the log line have read it, so both record
        // the value being cleared. A later call reports false unless wpShowed is set again in
        // between.
        wpShowed = false
    }

    @JvmStatic fun logStartup() {
        LogFacade.info("GuideModule", "tryInitWhenAppStartUp: isInstalled=${GuideDynamicModule.INSTANCE.isModuleInstalled()}")
    }
}
