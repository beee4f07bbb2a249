/*
 * Runnable that uploads one existing file through UploadService.uploadFileRecorded;
 * UploadRecordManager uses it for queued records. A null path is reported with code 18 and a
 * missing file with code 15, both to UploadReporter and to the callback, and no upload happens.
 * Otherwise, service results go to the optional callback with the service's code and message.
 */
package app.upload;

import app.core.init.ComponentRegistry;
import app.log.LogFacade;
import app.logupload.UploadReporter;
import app.logupload.UploadService;
import app.upload.UploadScheduler.UploadCallback;

import java.io.File;

public final class ZipUploadTask implements Runnable {

    public final String filePath;
    public final int channel;
    public final long triggerTime;
    public final int retryTime;
    public final String extraInfo;
    public final UploadCallback callback;
    public final String token;

    public ZipUploadTask(String filePath, int channel, long triggerTime, int retryTime, String extraInfo, UploadCallback callback, String token) {
        this.filePath = filePath;
        this.channel = channel;
        this.triggerTime = triggerTime;
        this.retryTime = retryTime;
        this.extraInfo = extraInfo;
        this.callback = callback;
        this.token = token;
    }

    @Override
    public final void run() {
        UploadCallback cb = this.callback;
        String sourcePath = this.filePath;

        // Code 18 is not special-cased by the record callbacks, so an item with retries left is
        // rewritten and re-queued.
        if (sourcePath == null) {
            UploadReporter.getInstance().getClass();
            UploadReporter.reportFailure(this.channel, 18, "source file path is null", this.triggerTime, "0", this.retryTime, this.extraInfo);
            if (cb != null) {
                cb.onFailure(18, "source file path is null");
            }
            return;
        }

        File file = new File(sourcePath);
        // The record callbacks delete the row on code 15 without retrying, because the file is
        // gone.
        if (!file.exists()) {
            UploadReporter.getInstance().getClass();
            UploadReporter.reportFailure(this.channel, 15, "zip file not exists", this.triggerTime, "0", this.retryTime, this.extraInfo);
            if (cb != null) {
                cb.onFailure(15, "zip file not exists");
            }
            LogFacade.warn("log_uploader", "The file " + sourcePath + " is not exist");
            return;
        }

        UploadService service = ComponentRegistry.get(UploadService.class);
        final UploadCallback innerCb = this.callback;

        // The upload uses the token captured at submit time, so a token refreshed between
        // submission and run is not used.
        service.uploadFileRecorded(file, this.channel, this.retryTime, this.triggerTime,
                this.token, this.extraInfo, new app.logupload.UploadCallback() {
                    @Override
                    public void onSuccess(int code, String msg) {
                        LogFacade.info("log_uploader", "uploadByCache success , uploadType:" + ZipUploadTask.this.retryTime);
                        if (innerCb != null) {
                            innerCb.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg, Throwable t) {
                        LogFacade.info("log_uploader", " uploadByCache onFailure");
                        if (innerCb != null) {
                            innerCb.onFailure(code, msg);
                        }
                    }
                });
    }
}
