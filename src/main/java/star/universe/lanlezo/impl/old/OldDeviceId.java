package star.universe.lanlezo.impl.old;

import j0.b_2;

import deviceid.DeviceIdInfo;

/**
 * deviceId starts empty, so getDeviceId returns "" rather than null until the field is set.
 */
public final class OldDeviceId implements DeviceIdInfo {
    public static final String NAME = "OldDeviceId";
    private static final String TAG = "OldDeviceId";
    private static final int VERSION = 1;
    public static final OldDeviceId.OldDeviceIdCompanion Companion = new OldDeviceId.OldDeviceIdCompanion();

    @b_2("deviceId")
    private String deviceId = "";
    @Override
    public final String getDeviceId() {
        return this.deviceId;
    }

    public static final class OldDeviceIdCompanion {
    }
}
