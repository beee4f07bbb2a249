/*
 * uploadFile also takes a FileFilter, a name suffix and a name pattern; uploadFileRecorded takes
 * none of these. Both take a file, channel, retry count, trigger time, token and extra info.
 */
package app.logupload;

import java.io.File;
import java.io.FileFilter;

import app.core.init.Initializable;

/**
 * Upload entry points; both report through an UploadCallback.
 */
public interface UploadService extends Initializable {
    void uploadFile(File file, FileFilter fileFilter, int channel, int retryTime, String nameSuffix, String namePattern, long triggerTime, String token, String extraInfo, UploadCallback callback);

    void uploadFileRecorded(File file, int channel, int retryTime, long triggerTime, String token, String extraInfo, UploadCallback callback);
}
