package app.logupload;

import app.guide.PathBuilder;

import java.util.HashMap;

import app.log.LogFacade;

import app.stat2.StatManager;

/**
 * Sends upload outcomes to the log and, when a listener is set, to stats.
 */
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
     * Report codes used: 10 for network errors, 13 for DNS, 14 for an empty URL, and 10000 plus
     * the HTTP status for HTTP errors.
     */
    public static void reportFailure(int i9, int i10, String str, long j, String str2, int i11, String str3) {
        String valueOf = String.valueOf(i11);
        LogFacade.debug("UploadFileReporterV2", "reportUploadFileFail = uploadChannel:" + i9 + " responseCode:" + i10 + " errorMessage:" + str + " uploadTriggerTime:" + j + " fileSize:" + str2 + " retryTime:" + valueOf);
        // Without a listener, the failure is only logged.
        if (listener != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("channel", String.valueOf(i9));
            hashMap.put("response_code", String.valueOf(i10));
            hashMap.put("error_message", str);
            hashMap.put("upload_trigger_time", String.valueOf(j));
            hashMap.put("upload_file_size", str2);
            // Failure reports always carry an empty file_url. custom_info is added only when it is
            // non-empty.
            hashMap.put("file_url", "");
            hashMap.put("retry_time", valueOf);
            if (str3 != null && !str3.isEmpty()) {
                hashMap.put("custom_info", str3);
            }
            ((PathBuilder) listener).getClass();
            StatManager.getStatClient().reportDefer("05842090", hashMap);
        }
    }

    public interface ReportListener {
    }
}
