package app.logupload;

import java.io.File;


/**
 * On failure, deletes the file unless retryTime leaves another try.
 */
public final class DeleteOnFailureCallback implements UploadCallback {
    public final UploadCallback callback;
    public final File file;
    public final int retryTime;

    public DeleteOnFailureCallback(UploadCallback callback, int retryTime, File file) {
        this.callback = callback;
        this.retryTime = retryTime;
        this.file = file;
    }

    @Override
    public final void onFailure(int code, String msg, Throwable t) {
        int nextRetry;
        // Maps 3 to 2 and 2 to 1. Any other count maps to -1, which is the only case where the file
        // is deleted.
        int retryTime = this.retryTime;
        if (retryTime == 3) {
            nextRetry = 2;
        } else {
            nextRetry = retryTime == 2 ? 1 : -1;
        }
        if (nextRetry == -1) {
            this.file.delete();
        }
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onFailure(code, msg, t);
        }
    }

    /**
     * Success does not delete the file here.
     */
    @Override
    public final void onSuccess(int code, String msg) {
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onSuccess(code, msg);
        }
    }
}
