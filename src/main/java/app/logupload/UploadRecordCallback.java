/*
 * Wraps another UploadCallback and, before passing a failure on, may store a record in
 * UploadRecordManager holding the channel, the file's absolute path, the trigger time and a
 * lowered retry count. Successes pass straight through unchanged.
 */
package app.logupload;

import java.io.File;

import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

import app.upload.UploadRecordManager;

/**
 * On failure, records the file for a later upload when a retry is left.
 */
public final class UploadRecordCallback implements UploadCallback {
    public final UploadCallback callback;
    public final int channel;
    public final File file;
    public final int retryTime;
    public final long triggerTime;

    public UploadRecordCallback(UploadCallback callback, int retryTime, int channel, File file, long triggerTime) {
        this.callback = callback;
        this.retryTime = retryTime;
        this.channel = channel;
        this.file = file;
        this.triggerTime = triggerTime;
    }

    @Override
    public final void onFailure(int code, String msg, Throwable t) {
        // A retry count of 3 is recorded as 2 and 2 as 1. Any other count gives -1, and nothing is
        // recorded.
        int nextRetry;
        int retryTime = this.retryTime;
        if (retryTime == 3) {
            nextRetry = 2;
        } else {
            nextRetry = retryTime == 2 ? 1 : -1;
        }
        if (nextRetry != -1) {
            // Records the absolute path rather than the File; FileUploader leaves the file on disk
            // on failure, so the path still points at it.
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(this.channel, this.file.getAbsolutePath(), this.triggerTime, nextRetry));
        }
        // The record is added before the wrapped callback runs, so it already exists when that
        // callback sees the failure.
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onFailure(code, msg, t);
        }
    }

    @Override
    public final void onSuccess(int code, String msg) {
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onSuccess(code, msg);
        }
    }
}
