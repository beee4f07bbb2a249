package app.logupload;

import java.io.File;


/**
 * On failure, deletes the file unless resultCode marks it as kept.
 */
public final class DeleteOnFailureCallback implements UploadCallback {
    public final UploadCallback callback;
    public final File file;
    public final int resultCode;

    public DeleteOnFailureCallback(UploadCallback simpleUploadCallback, int i9, File file) {
        this.callback = simpleUploadCallback;
        this.resultCode = i9;
        this.file = file;
    }

    @Override
    public final void onFailure(int i9, String str, Throwable th) {
        int i10;
        // Maps 3 to 2 and 2 to 1. Any other code maps to -1, which is the only case where the file
        // is deleted.
        int i11 = this.resultCode;
        if (i11 == 3) {
            i10 = 2;
        } else {
            i10 = i11 == 2 ? 1 : -1;
        }
        if (i10 == -1) {
            this.file.delete();
        }
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onFailure(i9, str, th);
        }
    }

    /**
     * Success does not delete the file here.
     */
    @Override
    public final void onSuccess(int i9, String str) {
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onSuccess(i9, str);
        }
    }
}
