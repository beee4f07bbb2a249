/*
 * Decides what follows a finished upload attempt. A failure with retries left resends the same
 * file after 2 seconds. Once retries run out, it schedules a fresh XlogUploadTask with the
 * fallback upload type after 4 seconds; when no fallback remains, it deletes the temporary
 * directory and reports the failure to the original task's listener. A success also deletes the
 * temporary directory and is forwarded to that listener.
 */
package app.lorridex;

import app.async.AsyncExecutors;
import app.log.GlobalLogger;

/**
 * The default handler of log upload response.
 * <p>
 * 日志上传响应的默认处理器。
 */
public final class UploadResultHandler implements LogUploader.UploadCallback {

    private static final String TAG = "crash_log_uploader";

    /**
     * Null or an XlogUploadTask.RetryUploadListener, which is the type both handlers cast it to.
     */
    public final LogUploader.UploadListener listener;
    public final int uploadType;
    public final int retryCount;
    public final String url;
    public final String uploadDir;
    public final String logDir;
    public final String logFileName;

    /**
     * Called when the log uploading request fails with given response code and message.
     * <p>
     * 当日志上传请求失败并附带给定响应码和消息文本时调用。
     *
     * @param code    the response code from the server / 来自服务端的响应码
     * @param message the response message text / 响应消息文本
     */
    public final void handleFailure(int code, String message, Throwable error) {
        // XlogUploadTask starts with retryCount 1, so each upload type gets one resend before
        // falling back.
        if (this.retryCount > 0) {
            AsyncExecutors.schedule(2000L,
                    new Runnable() {
                        @Override
                        public final void run() {
                            UploadResultHandler handler = UploadResultHandler.this;
                            LogUploader.sendLogFile(handler.retryCount - 1, handler.uploadType, handler.url,
                                    handler.uploadDir,
                                    handler.logDir,
                                    handler.logFileName,
                                    handler.listener);
                        }
                    });
        } else {
            LogUploader.UploadListener listener = this.listener;
            // Without a listener there is neither a fallback nor any cleanup.
            if (listener == null) {
                return;
            }
            XlogUploadTask.RetryUploadListener retryUploadListener = (XlogUploadTask.RetryUploadListener) listener;

            // Fallback order is 3, then 2, then 1; type 1 or any other value ends the chain. E.g.
            // a type 2 upload that fails twice moves to type 1, which reports the error after two
            // more failures.
            int nextUploadType = 2;
            if (this.uploadType != 3) {
                if (this.uploadType == 2) {
                    nextUploadType = 1;
                } else {
                    nextUploadType = -1;
                }
            }

            if (nextUploadType != -1) {
                // Delay and upload xlog log files of another type.
                // 延时上传不同类型的 xlog 日志文件
                AsyncExecutors.schedule(
                        4000L,
                        new UploadRetryTask(retryUploadListener, nextUploadType));
                return;
            }

            // After retrying uploading the log for other type, still failed.
            // 在重试上传其它类型的日志之后，仍旧失败
            GlobalLogger.info(TAG, " upload onFailure");
            // Cleanup happens only at the end of the chain; then the original code, message and
            // error are forwarded.
            LogUploader.deleteRecursively(retryUploadListener.tmpDir);
            LogUploader.UploadCallback callback = retryUploadListener.task.listener;
            if (callback == null) {
                return;
            }
            ((UploadResultHandler) callback).handleFailure(code, message, error);
        }
    }

    /**
     * Receives the upload result.
     * <p>
     * 接收上传结果。
     *
     * @param responseCode the response code from the server / 来自服务端的响应码
     * @param message      the response message / 来自服务端的响应消息文本
     */
    public final void handleSuccess(int responseCode, String message) {
        LogUploader.UploadListener listener = this.listener;
        if (listener == null) {
            return;
        }

        XlogUploadTask.RetryUploadListener retryUploadListener
                = (XlogUploadTask.RetryUploadListener) listener;
        GlobalLogger.info(TAG, "uploadSuccess,uploadType:" + this.uploadType);
        // Delete previously created tmpDir
        // 删除及前面创建的 tmpDir
        LogUploader.deleteRecursively(retryUploadListener.tmpDir);
        // The outer listener may be null, as for uploads started by CrashLogSender, and then the
        // result stops here.
        LogUploader.UploadCallback callback = retryUploadListener.task.listener;
        if (callback == null) {
            return;
        }
        ((UploadResultHandler) callback).handleSuccess(responseCode, message);
    }

    public UploadResultHandler(int uploadType, int retryCount, String url,
                               String uploadDir, String logDir, String logFileName,
                               LogUploader.UploadListener listener) {
        this.listener = listener;
        this.uploadType = uploadType;
        this.retryCount = retryCount;
        this.url = url;
        this.uploadDir = uploadDir;
        this.logDir = logDir;
        this.logFileName = logFileName;
    }
}
