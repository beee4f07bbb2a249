/*
 * Holds a business device id and a format version, and encrypts the id with a fixed key. bytesFor
 * ignores its format argument, so every format gives the same bytes.
 */
package star.universe.lanlezo.impl.business

import com.google.gson.annotations.SerializedName
import deviceid.DeviceIdInfo
import lanlezo.cache.CacheValue
import util.security.CryptoUtils

class BusinessDeviceId : DeviceIdInfo, CacheValue {
    @SerializedName("deviceId")
    private var deviceId: String

    @SerializedName("version")
    private var version: Int

    @Transient
    private val key: ByteArray

    companion object {
        const val NAME = "BusinessDeviceId"
        private const val TAG = NAME
        private const val VERSION = 1
    }
    init {
        key = "luvHdwahjNH6Vy".toByteArray(Charsets.UTF_8)
        version = VERSION
        deviceId = ""
    }

    override fun getDeviceId(): String {
        return deviceId
    }

    /**
     * Only deviceId is encrypted, not version. A null result from encrypt becomes an empty array.
     */
    override fun bytesFor(format: String): ByteArray {
        return CryptoUtils.encrypt(deviceId.toByteArray(Charsets.UTF_8), key) ?: ByteArray(0)
    }
}
