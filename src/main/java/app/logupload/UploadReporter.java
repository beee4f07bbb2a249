/*
 * Sends upload-failure events as stats. reportFailure always writes a debug log line and, only
 * when listener is set, sends a deferred stat with the same keys as FileUploader's success report,
 * with file_url empty and custom_info added only when non-empty.
 */
package app.logupload;

import app.guide.PathBuilder;

import java.util.HashMap;

import app.log.LogFacade;

import app.stat2.StatManager;

public final class UploadReporter {
    public static UploadReporter instance;
    public static ReportListener listener;

    public static synchronized UploadReporter getInstance() {
        if (instance == null) {
            instance = new UploadReporter();
        }
        return instance;
    }

    /**
     * responseCode comes from callers in this package: 10 for a network error, 13 for a DNS-style
     * error, 14 for a 200 without url, and 10000 plus the HTTP status, such as 10401.
     */
    public static void reportFailure(int channel, int responseCode, String errorMessage, long triggerTime, String fileSize, int retryTime, String customInfo) {
        String retryText = String.valueOf(retryTime);
        LogFacade.debug("UploadFileReporterV2", "reportUploadFileFail = uploadChannel:" + channel + " responseCode:" + responseCode + " errorMessage:" + errorMessage + " uploadTriggerTime:" + triggerTime + " fileSize:" + fileSize + " retryTime:" + retryText);
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            params.put("response_code", String.valueOf(responseCode));
            params.put("error_message", errorMessage);
            params.put("upload_trigger_time", String.valueOf(triggerTime));
            params.put("upload_file_size", fileSize);
            params.put("file_url", "");
            params.put("retry_time", retryText);
            if (customInfo != null && !customInfo.isEmpty()) {
                params.put("custom_info", customInfo);
            }
            ((PathBuilder) listener).getClass();
            StatManager.getStatClient().reportDefer("05842090", params);
        }
    }

    /**
     * Declares no methods; reportFailure checks only whether listener is set.
     */
    public interface ReportListener {
    }
}
