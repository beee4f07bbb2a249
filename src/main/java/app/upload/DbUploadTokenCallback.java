/*
 * Token callback that, once a token arrives, starts uploading the items staged in the manager's
 * database list; if the token request fails it only logs an error.
 */
package app.upload;

import app.log.LogFacade;
import app.logupload.TokenCallback;

public final class DbUploadTokenCallback implements TokenCallback {

    public final UploadCacheChecker cacheChecker;

    public DbUploadTokenCallback(UploadCacheChecker cacheChecker) {
        this.cacheChecker = cacheChecker;
    }

    @Override
    public void onFailure() {
        LogFacade.error("uploadfile", "upload cache fail for no token");
    }

    @Override
    public void onSuccess() {
        UploadRecordManager.uploadFromDb(this.cacheChecker.manager);
    }
}
