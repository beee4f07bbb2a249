/*
 * Runnable that uploads the singleton manager's in-memory queue when it holds items. With a valid
 * token it uploads immediately; otherwise it requests a token and lets an UploadCacheChecker call
 * uploadFromCache once the token arrives. An empty queue does nothing beyond the log line.
 */
package app.upload;

import app.log.LogFacade;
import dfs.TokenManager;
import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

import java.util.concurrent.CopyOnWriteArrayList;

public final class PendingUploadTask implements Runnable {

    @Override
    public void run() {
        UploadRecordManager manager = UploadRecordManager.getInstance();
        CopyOnWriteArrayList<UploadItem> uploadList = manager.uploadList;
        LogFacade.info("uploadfile", "checkAndUpload record manager upload ,currentUploadList size = " + uploadList.size());

        if (!uploadList.isEmpty()) {
            if (!TokenManager.isTokenValid()) {
                UploadCacheChecker checker = new UploadCacheChecker(manager);
                TokenManager.requestToken(checker);
            } else {
                manager.uploadFromCache();
            }
        }
    }
}
