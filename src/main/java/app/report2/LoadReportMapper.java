/*
 * Gson serializer that turns a LoadReport into a flat JSON object of string-valued properties. It
 * copies the report's strings, cache flag and error code, and writes fixed values for the fields
 * the report does not hold.
 */
package app.report2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class LoadReportMapper implements JsonSerializer<LoadReport> {

    /**
     * Null input yields an empty JsonObject, never null. Booleans become "1" or "0"; the success
     * flags and times are always "0". errorCode is dereferenced, so it must be non-null.
     */
    @Override
    public final JsonElement serialize(LoadReport report, Type type, JsonSerializationContext context) {
        JsonObject reportParams = new JsonObject();
        if (report != null) {
            // JsonObject keeps insertion order, so properties appear in the output in the order
            // they are added here.
            reportParams.addProperty("getSuc", "0");
            reportParams.addProperty("deviceId", report.deviceId);
            reportParams.addProperty("fromMemoryCache", report.fromMemoryCache ? "1" : "0");
            reportParams.addProperty("loadTime", String.valueOf(0L));
            reportParams.addProperty("loadSuc", "0");
            // addProperty stores a null string as JsonNull; whether it is printed depends on the
            // Gson settings used.
            reportParams.addProperty("loadSrc", report.loadSource);
            reportParams.addProperty("loadedDeviceId", report.loadedDeviceId);
            reportParams.addProperty("hasError", "0");
            reportParams.addProperty("errorCode", report.errorCode.code);
            reportParams.addProperty("errorMsg", report.errorMessage);
            reportParams.addProperty("isNewGen", "0");
            reportParams.addProperty("genNewTime", String.valueOf(0L));
            reportParams.addProperty("getTime", String.valueOf(0L));
        }
        return reportParams;
    }
}
