/*
 * Upload result listener that only writes the success, or the error code and message, to the log
 * under the CrashLogSender tag.
 */
package app.xlog;

import app.httpstat.StatUtils;
import app.log.LogFacade;
import app.upload.UploadScheduler;

/**
 * Logs the outcome of the crash-time xlog upload (DFS channel 8).
 */
public final class XlogUploadCallback implements UploadScheduler.UploadCallback {

    /**
     * Stored at construction but not read by either callback here.
     */
    public final StatUtils callback;

    public XlogUploadCallback(StatUtils callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        LogFacade.info("CrashLogSender", "xlog upload success");
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        LogFacade.error("CrashLogSender", "xlog upload failed: " + errorCode + ", " + errorMsg);
    }
}
