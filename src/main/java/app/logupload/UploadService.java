package app.logupload;

import java.io.File;
import java.io.FileFilter;

import app.core.init.Initializable;
import upload.FileUploadCallback;
import app.upload.SimpleUploadCallback;

/**
 * Upload entry points. uploadFileRecorded takes a SimpleUploadCallback; uploadFile takes a
 * FileUploadCallback.
 */
public interface UploadService extends Initializable {
    void uploadFile(File file, FileFilter fileFilter, int i9, int i10, String str, String str2, long j, String str3, String str4, FileUploadCallback uploadCallback);

    void uploadFileRecorded(File file, int i9, int i10, long j, String str, String str2, SimpleUploadCallback simpleUploadCallback);
}
