/*
 * Finishes the 401 path of FileUploader.PostFileCallback once TokenManager answers a token
 * request. On success it posts the same file again with the refreshed token; on failure it reports
 * code 10401 and fails the original callback with HTTP 401, leaving the file in place.
 */
package app.logupload;

import java.net.HttpURLConnection;

import dfs.TokenManager;

import app.log.LogFacade;

public final class PostFileRetry implements TokenCallback {
    public final FileUploader.PostFileCallback request;

    public PostFileRetry(FileUploader.PostFileCallback postFileCallback) {
        this.request = postFileCallback;
    }

    @Override
    public final void onSuccess() {
        // A null token becomes "" so the Authorization form part still gets a value.
        String token = TokenManager.token;
        if (token == null) {
            token = "";
        }
        FileUploader.PostFileCallback postFileCallback = this.request;
        // retryOnAuth is false here, so a second 401 is reported instead of asking for yet another
        // token.
        postFileCallback.uploader.postFile(postFileCallback.channel, postFileCallback.url, postFileCallback.file, token, postFileCallback.triggerTime, postFileCallback.retryTime, false, postFileCallback.customInfo, postFileCallback.callback);
    }

    @Override
    public final void onFailure() {
        LogFacade.error("HttpManager", "request token fail");
        UploadReporter uploadReporter = UploadReporter.getInstance();
        FileUploader.PostFileCallback postFileCallback = this.request;
        int channel = postFileCallback.channel;
        long triggerTime = postFileCallback.triggerTime;
        String fileSize = String.valueOf(postFileCallback.file.length());
        int retryTime = postFileCallback.retryTime;
        String customInfo = postFileCallback.customInfo;
        uploadReporter.getClass();
        UploadReporter.reportFailure(channel, 10401, "Unauthorized", triggerTime, fileSize, retryTime, customInfo);
        UploadCallback uploadCallback = postFileCallback.callback;
        if (uploadCallback != null) {
            uploadCallback.onFailure(HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized", null);
        }
    }
}
