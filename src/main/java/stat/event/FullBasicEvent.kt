/*
 * Gathers device, app, locale, network and SIM details into string fields for a stat event, and
 * serialises them together with fields inherited from BasicEvent in one fixed order.
 * fillNecessaryFields reads Build, config and AppHelper. The OS string, locale, screen size and
 * SIM operator are cached in AppHelper, so every event in the process shares them. fillExtraFields
 * then adds the session id and the advertising id. size, marshall and unmarshall each walk the
 * same sequence of fields, and that shared order is the byte layout.
 */
package stat.event

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.device2.AppHelper
import app.parcel.MarshallException
import app.core.telephony.NetworkUtils
import app.parcel.EventEncoder
import app.session.Session
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import sg.bigo.sdk.stat.config.Config

abstract class FullBasicEvent : BasicEvent() {
    @JvmField
    var time: String = ""
    @JvmField
    var imei: String = ""
    @JvmField
    var mac: String = ""
    @JvmField
    var networkType: String = ""
    @JvmField
    var manufacturer: String = ""
    @JvmField
    var deviceModel: String = ""
    @JvmField
    var androidVersion: String = ""
    @JvmField
    var locale: String = ""
    @JvmField
    var screenResolution: String = ""
    @JvmField
    var simOperator: String = ""
    @JvmField
    var androidId: String = ""
    @JvmField
    var sessionId: String = ""
    @JvmField
    var opId: String = ""
    @JvmField
    var deviceId: String = ""

    final override fun fillNecessaryFields(context: Context, config: Config) {
        appKey = "${config.appKey}"
        uid = AppHelper.getUserIdentifier(config)
        version = "${AppHelper.getVersionCode(context)}"
        guid = UUID.randomUUID().toString()
        // The timestamp is in whole seconds: 12345678 ms becomes "12345".
        time = "${System.currentTimeMillis() / 1000L}"
        manufacturer = Build.MANUFACTURER
        deviceModel = Build.MODEL // the end-user-visible name for the device. For example, the Galaxy Nexus's name is "Galaxy Nexus"
        // This is computed once per process and kept in AppHelper; a release of "13" gives
        // "Android13".
        if (AppHelper.osVersionString.isEmpty()) {
            AppHelper.osVersionString = String.format("Android%s", Build.VERSION.RELEASE)
        }
        androidVersion = AppHelper.osVersionString
        // cached values are refreshed after 10 minutes
        if (AppHelper.localeString.isEmpty() || System.currentTimeMillis() - AppHelper.localeUpdateTime >= 600000L) {
            val defaultLocale = Locale.getDefault()
            // A locale with no country yields a trailing dash, for example "en-".
            AppHelper.localeString = String.format("%s-%s", defaultLocale.language, defaultLocale.country)
            AppHelper.localeUpdateTime = System.currentTimeMillis()
        }
        locale = AppHelper.localeString
        // Unlike locale and SIM operator, the resolution has no refresh time. It is computed only
        // while the cached value is empty, giving a value such as "1080x2340".
        if (AppHelper.screenResolution.isEmpty()) {
            val point = AppHelper.getScreenSize(context)
            AppHelper.screenResolution = "${point.x}x${point.y}"
        }
        screenResolution = AppHelper.screenResolution
        if (AppHelper.simOperator.isEmpty() || System.currentTimeMillis() - AppHelper.simOperatorUpdateTime >= 600000L) {
            try {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                if (manager != null) {
                    // When two operators are separated by a comma, as in "46001,46002", the first
                    // is kept. When the first is empty, as in ",46002", the second is used. If
                    // neither is usable, the cached value stays as it was.
                    val parts = manager.simOperator.split(",")
                    if (parts.isNotEmpty() && parts[0].isNotEmpty()) {
                        AppHelper.simOperator = parts[0]
                    } else if (parts.size == 2 && parts[1].isNotEmpty()) {
                        AppHelper.simOperator = parts[1]
                    }
                    // MCC and MNC are separated by a colon
                    if ((AppHelper.simOperator.length == 5 || AppHelper.simOperator.length == 6) && ':' !in AppHelper.simOperator) {
                        AppHelper.simOperator = String.format(
                            "%s:%s",
                            AppHelper.simOperator.substring(0, 3),
                            AppHelper.simOperator.substring(3)
                        )
                    }
                    // The timestamp is refreshed only when a TelephonyManager was obtained. A null
                    // manager or an exception leaves it unchanged, so the lookup runs again on the
                    // next call.
                    AppHelper.simOperatorUpdateTime = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        simOperator = AppHelper.simOperator
        androidId = AppHelper.getAndroidId(context)
        deviceId = AppHelper.getDeviceId(context, config)
        // model and osVersion hold the raw values. deviceModel holds the same model, and androidVersion
        // holds the "Android"-prefixed release.
        model = Build.MODEL
        osVersion = Build.VERSION.RELEASE
        from = config.infoProvider.appChannel ?: ""
        sys = config.infoProvider.osType ?: ""
        imei = config.infoProvider.imei ?: ""
        mac = AppHelper.getMacAddress(config)
        hdid = config.infoProvider.hdid ?: ""
        // Debug configs encode as "1" and all others as "0".
        alpha = (if (config.isDebug) 1 else 0).toByte().toString()
        countryCode = config.infoProvider.countryCode ?: ""
        // The same network type is stored twice: as a decimal string here for this class's
        // encoding, and as a byte in netType on the next line.
        networkType = NetworkUtils.getNetworkType(context, false).toString()
        netType = NetworkUtils.getNetworkType(context, false).toByte()
    }

    override fun fillExtraFields(context: Context, config: Config, session: Session, extraMap: Map<String, String>) {
        // The superclass fill runs first, and sessionId and the advertising id are applied after
        // it.
        super.fillExtraFields(context, config, session, extraMap)
        sessionId = session.sessionId
        putEventField("googleadid",config.infoProvider.advertisingId)
    }

    final override fun marshall(buffer: ByteBuffer?): ByteBuffer {
        // With no buffer given, exactly size() bytes are allocated, so size() must count every
        // field written below.
        val buf = buffer ?: ByteBuffer.allocate(size())

        // The write order must match size() and unmarshall(). Inherited fields such as appKey,
        // from and eventMap sit between this class's fields, and the map comes second to last,
        // just before countryCode.
        EventEncoder.putString(buf, time)
        EventEncoder.putString(buf, appKey)
        EventEncoder.putString(buf, version)
        EventEncoder.putString(buf, from)
        EventEncoder.putString(buf, guid)
        EventEncoder.putString(buf, imei)
        EventEncoder.putString(buf, mac)
        EventEncoder.putString(buf, networkType)
        EventEncoder.putString(buf, sys)
        EventEncoder.putString(buf, manufacturer)
        EventEncoder.putString(buf, deviceModel)
        EventEncoder.putString(buf, androidVersion)
        EventEncoder.putString(buf, locale)
        EventEncoder.putString(buf, screenResolution)
        EventEncoder.putString(buf, simOperator)
        EventEncoder.putString(buf, androidId)
        EventEncoder.putString(buf, sessionId)
        EventEncoder.putString(buf, opId)
        EventEncoder.putString(buf, hdid)
        EventEncoder.putString(buf, deviceId)
        EventEncoder.putString(buf, uid)
        EventEncoder.putString(buf, alpha)
        EventEncoder.putMap(buf, eventMap)
        EventEncoder.putString(buf, countryCode)

        return buf
    }

    final override fun size(): Int {
        var size = 0

        // Encoded sizes are summed in the same order as marshall(). A field added to any one of
        // the three methods must be added to the other two.
        size += EventEncoder.sizeOfString(time)
        size += EventEncoder.sizeOfString(appKey)
        size += EventEncoder.sizeOfString(version)
        size += EventEncoder.sizeOfString(from)
        size += EventEncoder.sizeOfString(guid)
        size += EventEncoder.sizeOfString(imei)
        size += EventEncoder.sizeOfString(mac)
        size += EventEncoder.sizeOfString(networkType)
        size += EventEncoder.sizeOfString(sys)
        size += EventEncoder.sizeOfString(manufacturer)
        size += EventEncoder.sizeOfString(deviceModel)
        size += EventEncoder.sizeOfString(androidVersion)
        size += EventEncoder.sizeOfString(locale)
        size += EventEncoder.sizeOfString(screenResolution)
        size += EventEncoder.sizeOfString(simOperator)
        size += EventEncoder.sizeOfString(androidId)
        size += EventEncoder.sizeOfString(sessionId)
        size += EventEncoder.sizeOfString(opId)
        size += EventEncoder.sizeOfString(hdid)
        size += EventEncoder.sizeOfString(deviceId)
        size += EventEncoder.sizeOfString(uid)
        size += EventEncoder.sizeOfString(alpha)
        size += EventEncoder.sizeOfMap(eventMap)
        size += EventEncoder.sizeOfString(countryCode)

        return size
    }

    @Throws(MarshallException::class)
    final override fun unmarshall(buffer: ByteBuffer?) {
        try {
            val buf = buffer ?: ByteBuffer.allocate(size())

            // Fields are assigned one at a time. If the buffer runs out part way, the fields read
            // so far keep their new values and the rest keep their old ones.
            time = EventEncoder.readString(buf)
            appKey = EventEncoder.readString(buf)
            version = EventEncoder.readString(buf)
            from = EventEncoder.readString(buf)
            guid = EventEncoder.readString(buf)
            imei = EventEncoder.readString(buf)
            mac = EventEncoder.readString(buf)
            networkType = EventEncoder.readString(buf)
            sys = EventEncoder.readString(buf)
            manufacturer = EventEncoder.readString(buf)
            deviceModel = EventEncoder.readString(buf)
            androidVersion = EventEncoder.readString(buf)
            locale = EventEncoder.readString(buf)
            screenResolution = EventEncoder.readString(buf)
            simOperator = EventEncoder.readString(buf)
            androidId = EventEncoder.readString(buf)
            sessionId = EventEncoder.readString(buf)
            opId = EventEncoder.readString(buf)
            hdid = EventEncoder.readString(buf)
            deviceId = EventEncoder.readString(buf)
            uid = EventEncoder.readString(buf)
            alpha = EventEncoder.readString(buf)
            EventEncoder.readMap(buf, eventMap)
            countryCode = EventEncoder.readString(buf)
        } catch (e: BufferUnderflowException) {
            // Only underflow from truncated input is wrapped in MarshallException; any other
            // exception propagates unchanged.
            throw MarshallException(e)
        }
    }

    override fun toString(): String {
        // Several fields are printed under short labels, such as sjm for deviceModel and ntm for
        // simOperator, followed by the superclass string. Not every field is included.
        return ("FullBasicEvent(uri=${uri()}, time='$time', imei='$imei', mac='$mac',"
            + " net='$networkType', sjp='$manufacturer', sjm='$deviceModel', mbos='$androidVersion',"
            + " mbl='$locale', sr='$screenResolution', ntm='$simOperator', aid='$androidId',"
            + " sessionid='$sessionId', opid='$opId', deviceid='$deviceId')"
            + "Super=${super.toString()}")
    }
}
