/*
 * Holds a device id read from JSON by Gson under the key deviceId, and the id stays empty unless
 * deserialization supplies one.
 */
package star.universe.lanlezo.impl.old;

import com.google.gson.annotations.SerializedName;

import deviceid.DeviceIdInfo;

public final class OldDeviceId implements DeviceIdInfo {
    public static final String NAME = "OldDeviceId";
    private static final String TAG = "OldDeviceId";
    private static final int VERSION = 1;
    public static final OldDeviceId.OldDeviceIdCompanion Companion = new OldDeviceId.OldDeviceIdCompanion();

    /**
     * Gson binds this field by its serialized name, so renaming the Java field keeps the JSON
     * format.
     */
    @SerializedName("deviceId")
    private String deviceId = "";
    @Override
    public final String getDeviceId() {
        return this.deviceId;
    }

    public static final class OldDeviceIdCompanion {
    }
}
