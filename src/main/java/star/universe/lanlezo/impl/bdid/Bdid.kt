/*
 * Holds a device identifier with its IMEI, MAC, type and arid fields, and turns it to and from
 * encrypted bytes. The format string picks both the layout and the key: formats 1 to 3 use a comma
 * list ending in an MD5 signature, and the others use Gson JSON of the object. bytesFor writes the
 * bytes, and restoreFrom reads them back into this same instance. A failed restore leaves every
 * field as it was.
 */
package star.universe.lanlezo.impl.bdid

import android.Manifest
import android.util.Base64
import com.google.gson.annotations.SerializedName
import deviceid.DeviceIdInfo
import lanlezo.cache.CacheValue
import app.log.LogFacade
import com.google.gson.JsonSyntaxException
import util.security.CryptoUtils
import util.security.TraceUtils.gson

class Bdid : DeviceIdInfo, CacheValue {
    /**
     * Serialized under the JSON name hdid, so any JSON read by restoreFrom must use that name for
     * the id.
     */
    @SerializedName("hdid")
    private var bdid: String

    @SerializedName("imei")
    private var imei: String

    @SerializedName("mac")
    private var mac: String

    @SerializedName("type")
    private var type: String

    @SerializedName("arid")
    private var arid: String

    /**
     * There is no annotation here, but Gson still writes this field under its own name;
     * restoreFrom never copies it back.
     */
    private var sdPermission: String
    @SerializedName("crtTime")
    private var crtTime: Long
    @SerializedName("key")
    private var key: String
    private var hFrom: Int
    init {
        bdid = ""
        imei = "-"
        mac = "-"
        type = "0"
        arid = ""
        crtTime = 0
        // Permission bitmask: 4 = write settings, 2 = read storage, 1 = write storage
        sdPermission = (((if(CryptoUtils.checkPermission(Manifest.permission.WRITE_SETTINGS)) 4 else 0) or (if( CryptoUtils.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) 1 else 0)) or  (if( CryptoUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) 2 else 0)).toString()
        key = ""
        // Defaults to HFROM_OLD_NEW (0) until setHFrom changes it.
        hFrom = HFROM_OLD_NEW
    }
    companion object {
        const val NAME = "Bdid"
        const val SETTING_KEY = "HdSdkBBAVip"
        private const val TAG = NAME
        private const val VERSION = 1
        const val SETTING_KEY_NEW = "HdSdkBBAVip_NEW"
        const val KEY_MAGIC1 = "!qazxsw@"
        const val KEY_MAGIC2 = "#edcvfr$"
        const val KEY_MAGIC1_V2 = "!qazxsw@v2"
        const val KEY_MAGIC2_V2 = "#edcvfr\$v2"

        /**
         * These are the codes passed to setHFrom; this class only stores them and writes them out
         * in the JSON layout.
         */
        const val HFROM_OLD_NEW = 0
        const val HFROM_OLD_INNER = 1
        const val HFROM_OLD_OUT1 = 2
        const val HFROM_OLD_OUT2 = 3
        const val HFROM_NEW_INNER = 4
        const val HFROM_NEW_OUTER = 5
        const val HFROM_NEW_SETTING = 6

        const val HFROM_NEW_DEVICE_SDK_INNER = 7
        const val HFROM_NEW_DEVICE_SDK_OUT = 8
        const val HFROM_NEW_DEVICE_SDK_SETTTING = 9
        const val HFROM_NEW_DEVICE_SDK_EXTERNAL_OUT = 10
    }
    override fun getDeviceId(): String {
        return bdid
    }

    fun getArid(): String {
        return arid
    }

    fun getBdid(): String {
        return bdid
    }

    fun getImei(): String {
        return imei
    }

    fun getMac(): String {
        return mac
    }

    /**
     * Format 1 joins both legacy magic strings, and formats 2 and 3 use one string each. Every
     * unlisted format, such as "4", falls to the else branch and joins both v2 strings.
     */
    fun getKeyBytes(format: String): ByteArray {
        val key = when(format) {
            "1" -> {
                KEY_MAGIC1 + KEY_MAGIC2
            }
            "2" -> {
                KEY_MAGIC1
            }
            "3" -> {
                KEY_MAGIC2
            }
            "5" -> {
                KEY_MAGIC1_V2
            }
            "6" -> {
                KEY_MAGIC2_V2
            }
            else -> {
                KEY_MAGIC1_V2 + KEY_MAGIC2_V2
            }
        }
        return key.toByteArray(Charsets.UTF_8)
    }

    /**
     * The legacy layout signs and writes only bdid, imei and mac, so type, arid and crtTime are
     * lost in formats 1 to 3. If md5 throws, the signature is left empty.
     */
    override fun bytesFor(format: String): ByteArray {
        val value = when (format) {
            "1", "2", "3" -> {
                // Legacy formats: comma-separated fields followed by a signature
                val sign = try {
                    CryptoUtils.md5(bdid + imei + mac + KEY_MAGIC1 + KEY_MAGIC2)
                } catch (e: Throwable) {
                    ""
                }
                bdid + "," + imei + "," + mac + "," + sign
            }
            else -> {
                gson.toJson(this)
            }
        }
        // A null result from encrypt becomes an empty array instead of null.
        return CryptoUtils.encrypt(value.toByteArray(Charsets.UTF_8), getKeyBytes(format)) ?: ByteArray(0)
    }

    /**
     * Returns true only when decryption succeeds and the content parses. Input in formats 1 to 6
     * is Base64-decoded before decrypting, while any other format is decrypted as raw bytes.
     */
    fun restoreFrom(data: ByteArray, format: String): Boolean {
        val decrypted = if (format == "1" || format == "2" || format == "3"
            || format == "4" || format == "5" || format == "6") {
            CryptoUtils.decrypt(Base64.decode(data, Base64.DEFAULT), getKeyBytes(format))
        } else {
            CryptoUtils.decrypt(data, getKeyBytes(format))
        }
        return if (decrypted != null) {
            val content = String(decrypted, Charsets.UTF_8)
            var restored:Bdid? = null
            if (format == "1" || format == "2" || format == "3") {
                try {

                    if (content.isNotEmpty()) {
                        val fields = content.split(",")
                        // At least four comma-separated fields are needed, and anything past the
                        // fourth is ignored. A comma inside a field shifts the split, and the
                        // signature check then fails.
                        if (fields.size >= 4) {
                            val sign = try {
                                CryptoUtils.md5(fields[0] + fields[1] + fields[2] + KEY_MAGIC1 + KEY_MAGIC2)
                            } catch (e: Throwable) {
                                ""
                            }
                            // On a matching signature only bdid is taken from the data. imei and
                            // mac reset to "-", and type, arid and crtTime keep their current
                            // values.
                            if (sign == fields[3]) {
                                return true.also {
                                    bdid = fields[0]
                                    imei = "-"
                                    mac = "-"
                                }
                            }
                        }
                        return false
                    } else {
                        return false
                    }
                } catch (e: Exception) {
                    LogFacade.error(NAME, "fromOldV1 err", e)
                    return false
                }
            } else {
                // Only JsonSyntaxException is caught here. Empty content makes Gson return null,
                // which leads to false.
                restored = try {
                    gson.fromJson(content, Bdid::class.java)
                } catch (e: JsonSyntaxException) {
                    LogFacade.error(TAG, "fromJson err", e)
                    null
                }
                if (restored == null) {
                    return false
                } else {
                    // Six fields are copied from the parsed object. key, hFrom and sdPermission
                    // keep this instance's values.
                    bdid = restored.bdid
                    imei = restored.imei
                    mac = restored.mac
                    type = restored.type
                    arid = restored.arid
                    crtTime = restored.crtTime
                    return true
                }
            }
        } else {
            false
        }
    }

    fun setArid(arid: String) {
        this.arid = arid
    }

    fun setBdid(bdid: String) {
        this.bdid = bdid
    }

    fun setCrtTime(crtTime: Long) {
        this.crtTime = crtTime
    }

    fun setHFrom(from: Int) {
        this.hFrom = from
    }

    /**
     * Puts back the same "-" placeholder that init sets.
     */
    fun resetImei() {
        this.imei = "-"
    }

    fun setKey(key: String) {
        this.key = key
    }

    fun setType(type: String) {
        this.type = type
    }
}
