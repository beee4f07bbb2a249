/*
 * Collects device, network, region and identity details for stats and crash reporting, reports
 * native tombstones left by earlier runs, and routes log lines and xlog uploads. Most lookups
 * cache their result in companion fields for the rest of the process, so later calls skip the
 * system service. Several calls depend on earlier ones: checkPartnerVersion sets the variant flags
 * that openPartnerWallpaper reads, and appContext must be set before the network methods run. The
 * log helpers filter by logLevel and write to statLogger or to android Log, while the forward
 * helpers pass lines to logger, which an AppHelper instance can fill to reach GlobalLogger.
 */
package app.device2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import apm.core.ApmHub
import apm.core.ApmModes
import app.util.callback.ValueConsumer
import app.util.callback.ValueMapper
import app.util.encode.LogSink
import app.module.AppContext
import app.util.CalendarUtils
import app.util.LogFileUtils
import app.util.ThreadUtils
import app.crash.CrashPlugin
import app.crash2.MiscStat
import app.crash2.NativeCrashStat
import app.crash3.TombstoneFilter
import app.lorridex.CrashLogSender
import app.lorridex.RecentFileFilter
import app.lorridex.CrashStatisStore
import app.lorridex.DefaultGsonHolder
import app.device.StatConfigBuilder
import app.httpstat.StatUtils
import app.log.GlobalLogger
import app.log.LogFacade
import app.splitinstall2.LogDispatcher
import logging.LogPrinter
import app.upload.TokenRetryCallback
import app.upload.UploadScheduler
import app.xlog.XlogUploadCallback
import dfs.TokenManager
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import sg.bigo.sdk.stat.config.Config
import sg.bigo.sdk.stat.util.MD5Utils

/**
 * Acts as a pass-through throwable mapper, a throwable consumer that ignores its input, and a log
 * sink that writes to GlobalLogger under the tag the caller gives, with warnings always tagged
 * HttpDns.
 */
class AppHelper : ValueMapper<Throwable?, Throwable?>, ValueConsumer<Throwable?>,
    LogSink {

    /**
     * info and debug log at debug level, error at error level.
     */
    override fun info(tag: String, msg: String) {
        GlobalLogger.debug(tag, msg)
    }

    /**
     * Error lines go to GlobalLogger at error level without any level check here, so filtering
     * depends on GlobalLogger itself.
     */
    override fun error(tag: String, msg: String) {
        GlobalLogger.error(tag, msg)
    }

    override fun debug(tag: String, msg: String) {
        GlobalLogger.debug(tag, msg)
    }

    override fun warn(msg: String) {
        if (GlobalLogger.minLevel <= Log.WARN) {
            GlobalLogger.xlogPrinter.warn("HttpDns", msg)
        }
        // The dispatcher receives the message at warning level whatever GlobalLogger.minLevel is. Only
        // the xlog printer is filtered.
        GlobalLogger.printers.logMessage(Log.WARN, "HttpDns", msg, null)
    }

    companion object {
        /**
         * Passed as the flags to getPackageInfo in checkPartnerVersion, which asks for no optional
         * package details.
         */
        const val NONE = 0

        /**
         * Set only by checkPartnerVersion and never cleared there, so a true value stays for the
         * rest of the process; openPartnerWallpaper reads it to pick its link.
         */
        @JvmField var isHuaweiVariant: Boolean = false

        @JvmField var isSamsungVariant: Boolean = false

        @JvmField var isPartnerInstalled: Boolean = false

        /**
         * Becomes true when the first installed partner package is the alpha package, or when
         * another package has version 4939 or above.
         */
        @JvmField var isVersionOk: Boolean = false

        @JvmField var isVersionAtLeast5055: Boolean = false

        /**
         * Target of the forward helpers; while it is null, their lines are dropped without error.
         */
        @JvmField var logger: LogSink? = null

        /**
         * Cache for the SIM country read in getCountryCode; an empty value makes the next call
         * query the telephony service again.
         */
        @JvmField var simCountryCode: String? = null

        @JvmField var networkCountryCode: String? = null

        /**
         * Cleared by getCountryCode when the SIM state is unknown or absent, which stops every
         * later SIM lookup.
         */
        @JvmField var simCheckEnabled: Boolean = true

        /**
         * Created lazily under the class lock by executeTask and shared by all its callers.
         */
        @JvmField var executor: ThreadPoolExecutor? = null

        /**
         * Threshold compared with android Log levels by the log helpers; the default 4 equals
         * Log.INFO, so info and warning lines pass while debug and verbose lines are dropped.
         */
        @JvmField var logLevel: Int = 4

        /**
         * Receiver of the log helpers and of logException; when null they fall back to android Log
         * with tag StatClient.
         */
        @JvmField var statLogger: LogPrinter? = null

        /**
         * Must be set before isNetworkConnected or getNetworkType runs, because both dereference
         * it with a non-null assertion.
         */
        @JvmField var appContext: Context? = null

        @JvmField var simInfoTimestamp: Long = 0L

        @JvmField var simInfoLastTag: String = ""

        @JvmField var localeUpdateTime: Long = 0L

        /** URL of the log upload token request. */
        @JvmField var tokenUrl: String = ""

        @JvmField var languageUpdateTime: Long = 0L

        /** URL of the log upload; empty means the uploader's default. */
        @JvmField var uploadUrl: String = ""

        @JvmField var simOperatorUpdateTime: Long = 0L

        @JvmField var cachedLanguage: String = ""

        /**
         * Last id returned by getDeviceId, which writes it on every call that does not return
         * early.
         */
        @JvmField var cachedDeviceId: String = ""

        @JvmField var osVersionString: String = ""

        /**
         * Cache for getAndroidId; an empty value means the setting has not been read yet.
         */
        @JvmField var androidId: String = ""

        @JvmField var localeString: String = ""

        @JvmField var cachedDensityDpi: Int = 0

        @JvmField var screenResolution: String = ""

        @JvmField var simOperator: String = ""

        @JvmField var cachedResolution: String = ""

        /**
         * Cache for getVersionCode; zero means not yet read, so a failed lookup is retried on the
         * next call.
         */
        @JvmField var versionCode: Int = 0

        @JvmField var cachedAbi: String = ""

        @JvmField var cachedVersionName: String = ""

        /** Bucket of the log upload and of its token request. */
        @JvmField var uploadBucket: String = ""

        @JvmField var pendingText: String? = null

        @JvmField val removedTaskResult = LogDispatcher(6, "REMOVED_TASK")

        @JvmField val closedEmptyResult = LogDispatcher(6, "CLOSED_EMPTY")

        @JvmField val EMPTY_BYTES = ByteArray(0)

        /**
         * Lowercase hex characters indexed by digit value from 0 to 15.
         */
        @JvmField val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

        /**
         * Reports native tombstones left in the given directory by earlier runs and deletes them.
         */
        @JvmStatic
        fun reportExistingCrashes(helper: AppHelper, dir: String?) {
            // Holds the last stored crash report; it stays empty when nothing is stored or the
            // JSON fails to parse, and then isSameCrash is false for every tombstone.
            var existingStat: Map<String, String> = kotlin.collections.emptyMap()
            try {
                val report = CrashStatisStore.getPrefs().getString("crash_statis_report_msg", "")
                if (!report.isNullOrEmpty()) {
                    val typeRef = object : com.google.gson.reflect.TypeToken<LinkedHashMap<String, String>>() {}.type
                    existingStat = DefaultGsonHolder.gson.fromJson<Map<String, String>>(report, typeRef)
                }
            } catch (t: Throwable) {
            }

            if (dir != null) {
                val file = File(dir)
                // Only an existing directory is scanned; a missing path or a plain file skips the
                // whole report.
                if (file.exists() && !file.isFile) {
                    val nativeCrashes = file.listFiles(TombstoneFilter.instance)
                    if (nativeCrashes != null) {
                        var attemptUpload = false
                        var cachedMem: Map<String, String>? = null

                        for (crashFile in nativeCrashes) {
                            try {
                                // Each tombstone is parsed, filtered and posted on its own; a
                                // failure is logged and the loop moves on, and the finally block
                                // deletes the file either way.
                                val crash = NativeCrashStat.CrashStatFactory.createFromTombstone(crashFile.getAbsolutePath(), null)
                                crash.includeAll = true

                                val startTimeStr = crash.rawFields["Start time"]
                                val startDate: Date? = if (startTimeStr != null) {
                                    try {
                                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(startTimeStr)
                                    } catch (t: Throwable) {
                                        null
                                    }
                                } else {
                                    null
                                }

                                val crashTimeStr = crash.rawFields["Crash time"]
                                var crashDate: Date? = null
                                if (crashTimeStr != null) {
                                    try {
                                        crashDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(crashTimeStr)
                                    } catch (t: Throwable) {
                                        crashDate = null
                                    }
                                }

                                // Milliseconds from start time to crash time; if start is
                                // 10:00:00.000 and crash is 10:00:05.250, the offset is 5250, and
                                // it stays 0 if either time is missing or unparsable.
                                var bootOffset = 0L
                                if (crashDate != null && startDate != null) {
                                    bootOffset = crashDate.getTime() - startDate.getTime()
                                }

                                // Memory details are collected at most once per call and reused
                                // for every later tombstone in the same directory.
                                if (cachedMem == null) {
                                    cachedMem = collectMemoryInfo()
                                }

                                val details = crash.info
                                details.crashTime = crashDate
                                details.bootOffset = bootOffset
                                details.isEmulator = StatUtils.isBluetoothUnavailable()
                                details.addCustom("tombstone_directly", "true")
                                details.addCustom("crash_report_first", "false")
                                val memMap = cachedMem
                                if (memMap != null) {
                                    for ((key, value) in memMap) {
                                        details.addCustom(key, value)
                                    }
                                }

                                val stat = crash.params as LinkedHashMap<String, String>

                                // A tombstone is sent only if the text before the first underscore
                                // in crash_time equals today's yyMMdd string, its version_name
                                // matches the running version, and it differs from the stored
                                // report.
                                val today = CalendarUtils.formatDate(Date(), "yyMMdd")
                                val crashTimeField = stat["crash_time"]
                                var crashDay: String? = null
                                if (crashTimeField != null) {
                                    val parts = crashTimeField.split("_")
                                    crashDay = parts.firstOrNull()
                                }

                                if (today != crashDay || LogFileUtils.getVersionName() != stat["version_name"]
                                    || isSameCrash(existingStat, stat)
                                ) {
                                    LogFacade.error("ExistCrashChecker", "ignore for not same day or not same version or same stat")
                                } else {
                                    // In release mode only the file name is logged; in other modes
                                    // the full stat map is appended as JSON.
                                    val uploadMsg =
                                        if (ApmHub.instance?.config?.level == ApmModes.RELEASE.level) {
                                            "send exist native crash: " + crashFile.getName()
                                        } else {
                                            "send exist native crash: " + crashFile.getName() + '\n' + JSONObject(stat)
                                        }
                                    LogFacade.error("ExistCrashChecker", uploadMsg)

                                    attemptUpload = true
                                    val crashBean = MiscStat(0, stat)
                                    CrashPlugin.CrashPluginAccess.postException(crashBean)
                                }
                            } catch (t: Throwable) {
                                LogFacade.error("ExistCrashChecker", "handle tombstone failed: " + t.message, t)
                            } finally {
                                // Deletion runs whether the tombstone was sent, skipped or failed
                                // to parse, so no file is reported twice; errors from the delete
                                // itself are swallowed.
                                try {
                                    if (!xcrash.TombstoneManager.deleteTombstone(crashFile)) {
                                        LogFacade.error("ExistCrashChecker", "delete native tombstone file failed")
                                    }
                                } catch (t: Throwable) {
                                }
                            }
                        }

                        if (attemptUpload) {
                            val now = System.currentTimeMillis()
                            val sender = CrashLogSender.InstanceHolder.INSTANCE
                            // The xlog upload is throttled to one per 60000 ms across calls
                            // through the sender's lastSendTime; the send task runs 3000 ms after
                            // posting.
                            if (now - sender.lastSendTime > 60000L) {
                                LogFacade.error("ExistCrashChecker", "upload xlog")
                                sender.lastSendTime = System.currentTimeMillis()
                                ThreadUtils.postDelayed(sender.sendTask, 3000L)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Copies everything readable from the descriptor into the file, creating the parent
         * directories and the file first if needed; returns true only when the copy loop and flush
         * finish.
         */
        @JvmStatic
        fun copyDescriptorToFile(file: File, fileDescriptor: FileDescriptor): Boolean {
            if (!file.exists()) {
                try {
                    val parentDir = file.getParentFile()
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        GlobalLogger.error("FileUtils", "failed to create directory: " + parentDir.getAbsolutePath())
                        return false
                    }
                    // A failed directory or file creation returns false at once; an IOException
                    // here is only printed and the copy is still tried.
                    if (!file.createNewFile()) {
                        GlobalLogger.error("FileUtils", "failed to create file: " + file.getAbsolutePath())
                        return false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            var fileInputStream: FileInputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                fileInputStream = FileInputStream(fileDescriptor)
                fileOutputStream = FileOutputStream(file)
                val buffer = ByteArray(4096)
                // Reads in 4096-byte chunks until read returns 0 or less; a 10000-byte source
                // gives writes of 4096, 4096 and 1808.
                while (true) {
                    val read = fileInputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    fileOutputStream.write(buffer, 0, read)
                }
                fileOutputStream.flush()
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Scans the four partner packages in order and stops at the first one with a version above
         * 0, so an earlier package in the array wins over a later one.
         */
        @JvmStatic
        fun checkPartnerVersion(context: Activity) {
            val packages = arrayOf("com.partner.app", "com.partner.app.huawei", "com.partner.app.samsung", "com.partner.app.alpha")
            for (i in 0..3) {
                val pkg = packages[i]
                var version: Long = 0L
                if (pkg.isNotEmpty()) {
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(pkg, NONE)
                        if (packageInfo != null) {
                            // From Android P the long version code is read; older releases use the
                            // int versionCode.
                            version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                packageInfo.longVersionCode
                            } else {
                                packageInfo.versionCode.toLong()
                            }
                        }
                    } catch (e: Exception) {
                        LogFacade.error("MarketManager", "getPackageVersion package $pkg not found.")
                        version = 0L
                    }
                } else {
                    version = 0L
                }
                GlobalLogger.debug("MarketManager", "checkPartnerAppVersion --> $version")
                if (version > 0L) {
                    isPartnerInstalled = true
                    if (pkg == "com.partner.app.huawei") {
                        isHuaweiVariant = true
                    }
                    if (pkg == "com.partner.app.samsung") {
                        isSamsungVariant = true
                    }
                    if (pkg == "com.partner.app.alpha") {
                        GlobalLogger.debug("MarketManager", "isVersionOK for alpha")
                        isVersionOk = true
                    } else {
                        LogFacade.info("MarketManager", "version check: $pkg,$version")
                        // For a package other than alpha, version 4939 sets isVersionOk, and 5055
                        // or more also sets isVersionAtLeast5055; for example 5000 sets only the
                        // first flag.
                        if (version >= 4939L) {
                            isVersionOk = true
                            if (version >= 5055L) {
                                isVersionAtLeast5055 = true
                            }
                        }
                    }
                    return
                }
            }
            // Reached only when no package has a version above 0; the other flags keep whatever
            // earlier calls set.
            isPartnerInstalled = false
        }

        @JvmStatic
        fun getBusinessRegion(region: String): String {
            val cisList = StatUtils.CIS_COUNTRY_CODES.asList()
            val businessRegion = if (cisList.contains(region.uppercase())) {
                "RUSSIA"
            } else {
                val menaList = StatUtils.MENA_COUNTRY_CODES.asList()
                if (menaList.contains(region.uppercase())) {
                    "MIDE"
                } else {
                    val latamList = StatUtils.LATAM_COUNTRY_CODES.asList()
                    if (latamList.contains(region.uppercase())) {
                        "SPANISH"
                    } else {
                        if ("ID".equals(region, ignoreCase = true)) {
                            "ID"
                        } else if ("BD".equals(region, ignoreCase = true)) {
                            "BD"
                        } else {
                            val otherRegion = if ("PK".equals(region, ignoreCase = true)) {
                                "PK"
                            } else {
                                "others"
                            }
                            // Only the PK and others results are logged.
                            GlobalLogger.debug("CountryCodeUtil", "getBusinessRegion --> $otherRegion")
                            otherRegion
                        }
                    }
                }
            }
            return businessRegion
        }

        @JvmStatic
        fun getCountryAppId(region: String): String {
            return if (StatUtils.CIS_COUNTRY_CODES.asList()
                    .contains(region.uppercase())
            ) {
                "APP_ID_RUSSIA"
            } else if (StatUtils.MENA_COUNTRY_CODES.asList()
                    .contains(region.uppercase())
            ) {
                "APP_ID_MIDE"
            } else if (StatUtils.LATAM_COUNTRY_CODES.asList()
                    .contains(region.uppercase())
            ) {
                "APP_ID_SPANISH"
            } else if ("ID".equals(region, ignoreCase = true)) {
                "APP_ID_ID"
            } else if ("BD".equals(region, ignoreCase = true)) {
                "APP_ID_DEFAULT"
            } else if ("PK".equals(region, ignoreCase = true)) {
                "APP_ID_PK"
            } else {
                "APP_ID_DEFAULT"
            }
        }

        @JvmStatic
        fun getCountryCode(context: Context?): String {
            val simCountry: String? = if (context == null) {
                null
            } else {
                // The SIM country is read once and cached. If the SIM state is unknown or absent,
                // the lookup is turned off for the rest of the process.
                if (TextUtils.isEmpty(simCountryCode) && simCheckEnabled) {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val simCountry = telephonyManager.simCountryIso
                    if (!TextUtils.isEmpty(simCountry)) {
                        simCountryCode = simCountry
                    } else {
                        val simState = telephonyManager.simState
                        if (simState == TelephonyManager.SIM_STATE_UNKNOWN || simState == TelephonyManager.SIM_STATE_ABSENT) {
                            simCheckEnabled = false
                        }
                    }
                }
                simCountryCode
            }
            val codeSim = simCountry ?: ""
            if (!TextUtils.isEmpty(codeSim)) {
                GlobalLogger.info("CountryCodeUtil", "getLocationCountryCode sim:$codeSim")
                return codeSim.uppercase()
            }
            val networkCountry = if (context == null) {
                null
            } else {
                // The network country is cached once non-empty; unlike the SIM lookup, an empty
                // result is queried again on every call.
                if (TextUtils.isEmpty(networkCountryCode)) {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val netCountry = telephonyManager.networkCountryIso
                    if (!TextUtils.isEmpty(netCountry)) {
                        networkCountryCode = netCountry
                    }
                }
                networkCountryCode
            }
            val codeNetwork = networkCountry ?: ""
            if (!TextUtils.isEmpty(codeNetwork)) {
                GlobalLogger.info("CountryCodeUtil", "getLocationCountryCode network:$codeNetwork")
                return codeNetwork.uppercase()
            }
            val result = if (context == null) {
                Locale.US.country
            } else {
                val resources = context.resources
                if (resources == null) {
                    Locale.US.country
                } else {
                    val locale = resources.configuration.locale
                    if (locale == null) {
                        Locale.US.country
                    } else {
                        locale.country
                    }
                }
            }
            // Only an empty locale country reaches the default branch, which returns that empty
            // value as it is.
            if (!TextUtils.isEmpty(result)) {
                GlobalLogger.info("CountryCodeUtil", "getLanCountryCode system:$result")
                return result.uppercase()
            }
            GlobalLogger.info("CountryCodeUtil", "getLanCountryCode default:$result")
            return result
        }

        @JvmStatic
        fun getAndroidId(context: Context): String {
            if (androidId.length == 0) {
                try {
                    androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            return androidId
        }

        @JvmStatic
        fun getUserIdentifier(config: Config): String {
            val infoProvider = config.infoProvider
            var userId = infoProvider.userId
            if (userId == null || userId.length == 0) {
                val uid64 = infoProvider.uid64
                userId = uid64.toString()
                if (uid64 == 0L) {
                    val uid = infoProvider.uid
                    userId = if (uid != 0) (uid.toLong() and 0xFFFFFFFFL).toString() else ""
                }
            }
            return userId
        }

        @JvmStatic
        fun getMacAddress(config: Config): String {
            val currentMac = config.infoProvider.mac

            return if (currentMac != null) {
                val locale = Locale.getDefault()
                currentMac.lowercase(locale)
            } else {
                ""
            }
        }

        @JvmStatic
        fun getDisplaySize(context: Context): Point {
            return Point(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        }

        @JvmStatic
        fun getScreenSize(context: Context): Point {
            val service = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context.getSystemService(Context.WINDOW_SERVICE)
            } else {
                return getDisplaySize(context)
            }
            val windowManager = service as? WindowManager ?: return getDisplaySize(context)
            return try {
                val size = Point()
                windowManager.defaultDisplay.getRealSize(size)
                size
            } catch (t: Throwable) {
                getDisplaySize(context)
            }
        }

        @JvmStatic
        fun isSameDay(timestamp: Long): Boolean {
            if (timestamp == 0L) {
                return true
            }
            val date = Date(timestamp)
            val dateCalendar = Calendar.getInstance()
            dateCalendar.setTime(date)
            val calendar = Calendar.getInstance()
            // This compares calendar days in the default time zone. A timestamp of 0 counts as the
            // same day.
            return (calendar != null && calendar.get(Calendar.ERA) == dateCalendar.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR))
        }

        @JvmStatic
        fun hexDigitValue(c: Char): Int {
            if ('0' <= c && c <= '9') {
                return c.code - 48
            }
            if ('a' <= c && c <= 'f') {
                return (c.code - 97) + 10
            }
            if (!('A' <= c && c <= 'F')) {
                throw IllegalArgumentException("Unexpected hex digit: $c")
            }
            return (c.code - 65) + 10
        }

        @JvmStatic
        fun forwardInfo(tag: String, msg: String) {
            logger?.info(tag, msg)
        }

        @JvmStatic
        fun forwardError(tag: String, msg: String) {
            logger?.error(tag, msg)
        }

        @JvmStatic
        fun forwardDebug(tag: String, msg: String) {
            logger?.debug(tag, msg)
        }

        @JvmStatic
        fun forwardWarning(msg: String) {
            logger?.warn(msg)
        }

        @JvmStatic
        fun openPartnerWallpaper(activity: Activity) {
            val uri =
                if (isHuaweiVariant) {
                    Uri.parse("https://partner.onelink.example/TEMPLATE_A/wallpaper")
                }
                else if (isSamsungVariant) {
                    Uri.parse("https://partner-alt.onelink.example/TEMPLATE_B/wallpaper")
                }
                else {
                    Uri.parse("https://partner.onelink.example/TEMPLATE_C/wallpaper")
                }
            val intent = Intent(Intent.ACTION_VIEW, uri)

            val pm: PackageManager = activity.packageManager
            val activityInfo = intent.resolveActivityInfo(pm, intent.flags)
            // When no exported activity resolves the link, the start is still tried but any
            // exception is caught and logged; a resolved exported activity is started outside the
            // try.
            if (activityInfo == null || !activityInfo.exported) {
                LogFacade.info("MarketManager", "goPartnerByOneLink no view action response")
                try {
                    activity.startActivity(intent, null)
                    return
                } catch (t: Throwable) {
                    LogFacade.error("MarketManager", "goPartnerByOneLink startActivity exception!, throwable:$t")
                    return
                }
            }

            activity.startActivity(intent, null)
        }

        @JvmStatic
        fun executeTask(runnable: Runnable?) {
            synchronized(AppHelper::class.java) {
                if (executor == null) {
                    val cores = Runtime.getRuntime().availableProcessors()
                    // Core size is cores - 1, kept between 2 and 4, and the maximum is twice the
                    // core size plus 1; 8 cores give 4 and 9, and 2 cores give 2 and 5.
                    val corePoolSize = maxOf(2, minOf(cores - 1, 4))
                    val maximumPoolSize = corePoolSize * 2 + 1
                    val keepAliveTime = 10L
                    val unit = TimeUnit.SECONDS
                    // With an unbounded queue, tasks wait in the queue once core threads are busy
                    // instead of adding threads up to the maximum.
                    val workQueue = LinkedBlockingQueue<Runnable>()

                    val newPool = ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue)
                    // Idle threads, core ones included, stop after 10 seconds, so an unused pool
                    // holds no threads.
                    newPool.allowCoreThreadTimeOut(true)
                    executor = newPool
                }
            }
            executor!!.execute(runnable)
        }

        @JvmStatic
        fun collectMemoryInfo(): LinkedHashMap<String, String> {
            val map = LinkedHashMap<String, String>()
            try {
                val config = CrashPlugin.CrashPluginAccess.getConfig()
                map["sdk_version"] = config?.mediaSdkVersion ?: ""
                val activityManager = AppContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)

                // Memory values come in bytes and are divided by 1024 to get KB; 4294967296 bytes
                // become 4194304 before formatting.
                map["total_mem"] = StatUtils.formatKbLong(memoryInfo.totalMem/1024)
                map["max_mem"] = StatUtils.formatKbLong(Runtime.getRuntime().maxMemory()/1024)

                val abi =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Arrays.toString(Build.SUPPORTED_ABIS)
                    }
                    else {
                        Build.CPU_ABI
                    }
                map["abi"] = abi ?: ""
            } catch (t: Throwable) {
                // return what was collected so far
            }
            return map
        }

        @JvmStatic
        fun isNetworkConnected(): Boolean {
            val conn = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val active = try {
                conn.activeNetworkInfo
            } catch (t: Exception) {
                Log.w("NetworkUtils", "get active network info failed", t)
                null
            }
            return (active?.isConnectedOrConnecting ?: false)
        }

        @JvmStatic
        fun getNetworkType(): Int {
            val manager = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info: NetworkInfo? = try {
                manager.activeNetworkInfo
            } catch (t: Exception) {
                Log.w("NetworkUtils", "get active network info failed", t)
                null
            }
            // 5 covers both "no active network" and any type other than mobile or Wi-Fi.
            if (info == null) {
                return 5
            }
            val type = info.type
            return if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes map to 2 or 3 as listed. Any unlisted subtype, including LTE,
                // gives 4.
                when (info.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 2
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3
                    else -> 4
                }
            } else {
                if (type == ConnectivityManager.TYPE_WIFI) 1 else 5
            }
        }

        @JvmStatic
        fun getDeviceId(context: Context, config: Config): String {
            val now = System.currentTimeMillis()
            if (cachedDeviceId.length > 0 && now - 0L < 60000L) {
                return cachedDeviceId
            }
            var id = config.infoProvider.deviceId
            if (id == null || id.length == 0) {
                val prefs = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE)
                val saved = prefs.getString("deviceId", null)
                if (saved == null || saved.length == 0) {
                    logWarning(StatConfigBuilder.NULL_DEVICE_ID_LOG)
                    id = ""
                } else {
                    id = MD5Utils.md5(saved + context.packageName)
                }
            }
            cachedDeviceId = id
            return cachedDeviceId
        }

        @JvmStatic
        fun getVersionCode(context: Context): Int {
            if (versionCode > 0) {
                return versionCode
            }
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
                versionCode = info.versionCode
            } catch (e: Exception) {
                logException(e)
            }

            return versionCode
        }

        @JvmStatic
        fun logException(e: Throwable) {
            val log = statLogger
            if (log != null) {
                log.exception("StatClient", e)
            } else {
                Log.e("StatClient", e.toString(), e)
            }
        }

        @JvmStatic
        fun isSameCrash(stored: Map<String, String>, crash: LinkedHashMap<String, String>): Boolean {
            return stored["crash_type"] == "native" &&
                    stored["crash_lib"] == crash["crash_lib"] &&
                    stored["crash_lib1"] == crash["crash_lib1"] &&
                    stored["native_tag"] == crash["native_tag"] &&
                    stored["native_md5"] == crash["native_md5"] &&
                    stored["stack"] == crash["stack"] &&
                    stored["open files"] == crash["open files"]
        }

        @JvmStatic
        fun logInfo(message: () -> String) {
            if (logLevel > Log.INFO) return
            val printer = statLogger
            val msg = message()
            if (printer != null) printer.info(msg) else Log.i("StatClient", msg)
        }

        @JvmStatic
        fun logVerbose(message: () -> String) {
            if (logLevel > Log.DEBUG) return
            val printer = statLogger
            val msg = message()
            if (printer != null) printer.verbose(msg) else Log.v("StatClient", msg)
        }

        @JvmStatic
        fun logWarning(message: () -> String) {
            if (logLevel > Log.WARN) return
            val printer = statLogger
            val msg = message()
            if (printer != null) printer.warn(msg) else Log.w("StatClient", msg)
        }

        @JvmStatic
        fun logDebug(message: () -> String) {
            if (logLevel > Log.DEBUG) return
            val printer = statLogger
            val msg = message()
            if (printer != null) printer.debug(msg) else Log.d("StatClient", msg)
        }

        @JvmStatic
        fun logError(message: () -> String) {
            val printer = statLogger
            val msg = message()
            if (printer != null) printer.error(msg) else Log.e("StatClient", msg)
        }
    }

    /**
     * The throwable is passed through unchanged.
     */
    override fun map(t: Throwable?): Throwable? {
        return t
    }

    /**
     * The throwable is ignored.
     */
    override fun accept(t: Throwable?) {
    }

    fun setupXlog(
        fileFilter: RecentFileFilter?,
        namePattern: String?,
        callback: StatUtils?
    ) {
        val request = UploadScheduler.UploadRequest()
        request.nameSuffix = "xlog"
        // A null filter or pattern leaves the request's own default in place.
        if (fileFilter != null) {
            request.fileFilter = fileFilter
        }
        if (namePattern != null) {
            request.namePattern = namePattern
        }

        // The given StatUtils callback is wrapped so the uploader can report through it.
        request.callback = XlogUploadCallback(callback)
        // Without a valid token, the upload waits. The request goes to the token callback with its
        // filter, pattern and callback already set.
        if (TokenManager.isTokenValid()) {
            UploadScheduler.upload(
                8,
                request.callback,
                null,
                null,
                request.fileFilter,
                request.retryTime,
                request.nameSuffix,
                request.namePattern
            )
        } else {
            TokenManager.requestToken(TokenRetryCallback(request))
        }
    }
}
