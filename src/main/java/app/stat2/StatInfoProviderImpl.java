/*
 * Supplies device and app attributes to the stat SDK. These are a fixed channel and link type, the
 * country code from AppHelper, and the device id. MAC, advertising id, user type and user id are
 * empty strings, and uid is zero.
 */
package app.stat2;

import app.module.AppContext;
import app.device2.AppHelper;
import deviceid.DeviceIdInfo;
import deviceid.DeviceIdState;

import sg.bigo.sdk.stat.config.StatInfoProvider;

public final class StatInfoProviderImpl extends StatInfoProvider {

    @Override
    public final String getAppChannel() {
        return "official";
    }

    @Override
    public final String getMac() {
        return "";
    }

    @Override
    public final String getCountryCode() {
        return AppHelper.getCountryCode(AppContext.getContext());
    }

    @Override
    public final String getLinkType() {
        return "http";
    }

    @Override
    public final int getUid() {
        return 0;
    }

    @Override
    public final String getDeviceId() {
        // Returns null until DeviceIdState holds a DeviceIdInfo. getHdid reads the same field, so
        // both methods report the same device id.
        DeviceIdInfo info = DeviceIdState.getInstance(AppContext.context).deviceIdInfo;
        return info != null ? info.getDeviceId() : null;
    }

    @Override
    public final String getHdid() {
        DeviceIdInfo info = DeviceIdState.getInstance(AppContext.context).deviceIdInfo;
        return info != null ? info.getDeviceId() : null;
    }

    @Override
    public final String getAdvertisingId() {
        return "";
    }

    @Override
    public final String getUserType() {
        return "";
    }

    @Override
    public final String getUserId() {
        return "";
    }
}
