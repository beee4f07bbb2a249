package app.report2;

import mapping.Mapper;
import mapping.ReportParams;

public final class LoadReportMapper implements Mapper<LoadReport> {

    /**
     * Null input yields an empty ReportParams, never null. Booleans become "1" or "0"; the success
     * flags and times are always "0". errorCode is dereferenced, so it must be non-null.
     */
    @Override
    public final ReportParams toMap(LoadReport loadReporter) {
        LoadReport loadReporter2 = loadReporter;
        ReportParams reportParams = new ReportParams();
        if (loadReporter2 != null) {
            reportParams.put("getSuc", "0");
            reportParams.put("deviceId", loadReporter2.deviceId);
            reportParams.put("fromMemoryCache", loadReporter2.fromMemoryCache ? "1" : "0");
            reportParams.put("loadTime", String.valueOf(0L));
            reportParams.put("loadSuc", "0");
            reportParams.put("loadSrc", loadReporter2.loadSource);
            reportParams.put("loadedDeviceId", loadReporter2.loadedDeviceId);
            reportParams.put("hasError", "0");
            reportParams.put("errorCode", loadReporter2.errorCode.code);
            reportParams.put("errorMsg", loadReporter2.errorMessage);
            reportParams.put("isNewGen", "0");
            reportParams.put("genNewTime", String.valueOf(0L));
            reportParams.put("getTime", String.valueOf(0L));
        }
        return reportParams;
    }
}
