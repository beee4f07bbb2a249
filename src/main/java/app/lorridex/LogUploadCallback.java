/*
 * Receives the asynchronous OkHttp result for one log file upload and passes it to the
 * UploadResultHandler that drives retries. On success the uploaded file is deleted. On a transport
 * failure or a non-2xx status it is renamed to uploadDir/fileName, which is the path a resend
 * reads when both directories match, and the handler decides what happens next.
 */
package app.lorridex;

import java.io.File;
import java.io.IOException;

import app.log.GlobalLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handle the upload response from the server.
 * <p>
 * 处理上传请求来自服务端的答复。
 */
public final class LogUploadCallback implements Callback {

    private static final String TAG = "crash_log_uploader";

    public final File logFile;
    public final String uploadDir;
    public final String fileName;
    /**
     * Must be an UploadResultHandler or null, since both callbacks cast it.
     */
    public final LogUploader.UploadCallback listener;

    @Override
    public final void onFailure(Call call, IOException error) {
        GlobalLogger.error(TAG, "post failed:" + error.getMessage());
        this.logFile.renameTo(new File(this.uploadDir + File.separator + this.fileName));
        LogUploader.UploadCallback listener = this.listener;
        // Code -1 marks a failure with no HTTP response, such as a timeout or a refused
        // connection.
        if (listener != null) {
            ((UploadResultHandler) listener).handleFailure(-1, error.getMessage(), error);
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // isSuccessful covers statuses 200 to 299. Anything else, e.g. 500, is passed on with the
        // server's code and a null error.
        if (!response.isSuccessful()) {
            // Upload failed
            // 上传失败
            GlobalLogger.error(TAG, "post failed:" + response.message());
            this.logFile.renameTo(new File(uploadDir + File.separator + this.fileName));
            if (this.listener != null) {
                ((UploadResultHandler) listener).handleFailure(
                        response.code(),
                        response.message(),
                        null);
            }

        } else {
            // Upload success
            // 上传成功
            this.logFile.delete();
            // The cookie query value is masked before logging.
            GlobalLogger.debug(TAG, "post success:"
                    + response.request().url().toString().replaceAll("cookie=[^&]*", "cookie=***"));
            if (this.listener != null) {
                ((UploadResultHandler) listener)
                        .handleSuccess(response.code(), response.message());
            }
        }

        // The body is closed in both branches so OkHttp can release the connection.
        ResponseBody body = response.body();
        if (body != null) {
            try {
                body.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public LogUploadCallback(File logFile, String uploadDir, String fileName,
                             UploadResultHandler listener) {
        this.logFile = logFile;
        this.uploadDir = uploadDir;
        this.fileName = fileName;
        this.listener = listener;
    }
}
