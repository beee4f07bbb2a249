/*
 * Token callback that re-submits its stored request on channel 8 whether the token request
 * succeeds or fails, logging only on failure. The file path and extra info are passed as null, so
 * UploadScheduler's rate limit applies and XlogUploadTask uploads the xlog directory.
 */
package app.upload;

import app.log.LogFacade;
import app.logupload.TokenCallback;

public final class TokenRetryCallback implements TokenCallback {

    public final UploadScheduler.UploadRequest request;

    public TokenRetryCallback(UploadScheduler.UploadRequest request) {
        this.request = request;
    }

    @Override
    public void onFailure() {
        LogFacade.error("log_uploader", "uploadFile, request token fail");
        UploadScheduler.UploadRequest req = this.request;
        UploadScheduler.upload(8, req.callback, null, null, req.fileFilter, req.retryTime, req.nameSuffix, req.namePattern);
    }

    @Override
    public void onSuccess() {
        UploadScheduler.UploadRequest req = this.request;
        UploadScheduler.upload(8, req.callback, null, null, req.fileFilter, req.retryTime, req.nameSuffix, req.namePattern);
    }
}
