/*
 * Holds a versioned device id that Gson can read and write, and implements CacheValue by returning
 * the JSON form encrypted with a fixed key.
 */
package star.universe.lanlezo.impl.sdk;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

import deviceid.DeviceIdInfo;

import lanlezo.cache.CacheValue;

import util.security.CryptoUtils;
import util.security.TraceUtils;

public final class DeviceIdImpl implements DeviceIdInfo, CacheValue {
    public static final String NAME = "DeviceIdImpl";
    private static final String TAG = "DeviceIdImpl";
    private static final int VERSION = 1;
    public static final DeviceIdImpl.DeviceIdImplCompanion Companion = new DeviceIdImpl.DeviceIdImplCompanion();

    /**
     * Marked transient, so Gson leaves the key out of the JSON it serializes.
     */
    private final transient byte[] key = "DEVICE_ID_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    @SerializedName("version")
    private int version = VERSION;
    @SerializedName("deviceId")
    private String deviceId = "";
    @Override
    public final String getDeviceId() {
        return this.deviceId;
    }

    public static final class DeviceIdImplCompanion {
    }

    /** 把自身序列化成 JSON 后加密 */
    @Override
    public final byte[] bytesFor(String cacheName) {
        // The whole object, version and deviceId, is serialized. The cache name does not change
        // the output, and a null encryption result becomes an empty array.
        byte[] bytes = TraceUtils.gson.toJson(this).getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptoUtils.encrypt(bytes, key);
        return encrypted == null ? new byte[]{} : encrypted;
    }
}
