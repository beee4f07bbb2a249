package app.logupload;

import java.io.File;

import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

import app.upload.UploadRecordManager;

/**
 * On failure, records the file for a later upload when the mode allows it.
 */
public final class UploadRecordCallback implements UploadCallback {
    public final UploadCallback callback;
    public final int channel;
    public final File file;
    public final int mode;
    public final long triggerTime;

    public UploadRecordCallback(UploadCallback uploadCallback, int i9, int i10, File file, long j) {
        this.callback = uploadCallback;
        this.mode = i9;
        this.channel = i10;
        this.file = file;
        this.triggerTime = j;
    }

    @Override
    public final void onFailure(int i9, String str, Throwable th) {
        // Mode 3 is recorded as 2 and mode 2 as 1. Any other mode gives -1, and nothing is
        // recorded.
        int i10;
        int i11 = this.mode;
        if (i11 == 3) {
            i10 = 2;
        } else {
            i10 = i11 == 2 ? 1 : -1;
        }
        if (i10 != -1) {
            // Stores the absolute path, so the record points to the same file even if the working
            // directory changes.
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(this.channel, this.file.getAbsolutePath(), this.triggerTime, i10));
        }
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onFailure(i9, str, th);
        }
    }

    @Override
    public final void onSuccess(int i9, String str) {
        UploadCallback uploadCallback = this.callback;
        if (uploadCallback != null) {
            uploadCallback.onSuccess(i9, str);
        }
    }
}
