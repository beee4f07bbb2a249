/*
 * Rate-limits and starts log uploads. A call that comes within 3500 ms of the last accepted one on
 * its track is dropped with a debug log. Otherwise an XlogUploadTask runs on the executor with the
 * current token. Channel 11 keeps its own timestamp, and every other channel shares one.
 */
package app.upload;

import java.io.FileFilter;

import app.log.LogFacade;
import dfs.TokenManager;
import sg.bigo.core.task.AppExecutors;

public final class UploadScheduler {

    /**
     * Both timestamps are plain statics, read and written without locking; 0 means no upload has
     * been accepted yet.
     */
    public static long lastZipUploadTime;
    public static long lastXlogUploadTime;

    public interface UploadCallback {
        void onSuccess();

        void onFailure(int errorCode, String errorMsg);
    }

    /**
     * Defaults are three retries and an empty nameSuffix.
     */
    public static final class UploadRequest {
        public UploadCallback callback;
        public FileFilter fileFilter;
        public String nameSuffix = "";
        public String namePattern;
        public int retryTime = 3;
    }

    public static void upload(int channel, UploadCallback callback, String extraInfo,
                              String filePath, FileFilter fileFilter, int retryTime,
                              String nameSuffix, String namePattern) {
        final int TIME_THRESHOLD = 3500;
        boolean shouldUpload = false;

        // Example: an accepted channel 8 call at time T blocks later calls on channels 8 and 5
        // until after T+3500, but it does not block a channel 11 call.
        if (channel == 11) {
            if (lastZipUploadTime == 0
                    || System.currentTimeMillis() - lastZipUploadTime > TIME_THRESHOLD) {
                shouldUpload = true;
                lastZipUploadTime = System.currentTimeMillis();
            }
        } else {
            if (lastXlogUploadTime == 0
                    || System.currentTimeMillis() - lastXlogUploadTime > TIME_THRESHOLD) {
                shouldUpload = true;
                lastXlogUploadTime = System.currentTimeMillis();
            }
        }

        if (!shouldUpload) {
            LogFacade.debug("log_uploader", "upload too frequency, cancel");
            return;
        }

        // proceed with upload
        long triggerTime = System.currentTimeMillis();
        String token = TokenManager.token;
        if (token == null) {
            token = "";
        }

        AppExecutors.get().execute(1, new XlogUploadTask(filePath, channel, triggerTime, retryTime,
                extraInfo, callback, fileFilter, nameSuffix, namePattern, token));
    }
}
