/*
 * Holds the fields of a device-id load report. The no-argument constructor fills them with empty
 * strings, fromMemoryCache true and ErrorCode.UNKNOWN, and toString renders the object as JSON.
 */
package app.report2;

import deviceid.ErrorCode;

import util.security.TraceUtils;

public final class LoadReport {

    public final String deviceId;

    public final boolean fromMemoryCache;

    public final String loadSource;

    public final String loadedDeviceId;

    public final ErrorCode errorCode;

    public final String errorMessage;

    /**
     * Serialized with TraceUtils.gson.
     */
    @Override
    public final String toString() {
        return TraceUtils.gson.toJson(this);
    }

    public LoadReport() {
        deviceId = "";
        fromMemoryCache = true;
        loadSource = "";
        loadedDeviceId = "";
        errorCode = ErrorCode.UNKNOWN;
        errorMessage = "";
    }
}
