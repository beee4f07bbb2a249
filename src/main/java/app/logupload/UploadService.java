package app.logupload;

import java.io.File;
import java.io.FileFilter;

import app.core.init.Initializable;

/**
 * Upload entry points; both report through an UploadCallback.
 */
public interface UploadService extends Initializable {
    void uploadFile(File file, FileFilter fileFilter, int i9, int i10, String str, String str2, long j, String str3, String str4, UploadCallback uploadCallback);

    void uploadFileRecorded(File file, int i9, int i10, long j, String str, String str2, UploadCallback simpleUploadCallback);
}
