/*
 * Serves two roles: as a token callback it drains the manager's in-memory queue once a token
 * arrives, and checkUploadCache turns a list of stored pending rows into uploads. checkUploadCache
 * first restores the token from shared preferences. It then reports and deletes rows that lack an
 * item or source path, and stages the rest in the manager's database list. Finally it uploads them
 * now, uploads them after a token request, or moves them into the in-memory queue when there is no
 * network.
 */
package app.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import app.log.LogFacade;
import app.logupload.TokenCallback;
import app.logupload.UploadReporter;
import dfs.TokenManager;
import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;
import app.module.AppContext;
import app.util.ProcessNameProvider;
import app.core.telephony.NetworkUtils;

public final class UploadCacheChecker implements TokenCallback {

    public final UploadRecordManager manager;

    public UploadCacheChecker(UploadRecordManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure() {
        LogFacade.error("uploadfile", "upload cache fail for no token");
    }

    @Override
    public void onSuccess() {
        this.manager.uploadFromCache();
    }

    /**
     * rawData must be an ArrayList of PendingItem; another list type fails the cast at once, while
     * a foreign element fails only when the loop reaches it.
     */
    public void checkUploadCache(Object rawData) {
        ArrayList<PendingItem> pendingItems = (ArrayList<PendingItem>) rawData;
        LogFacade.info("uploadfile", "record manager checkUploadCache : uploadTaskList.size() =" + pendingItems.size()
                + "  current process name =" + ProcessNameProvider.getProcessName());

        // restore the cached token
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("upload_file_sdk", Context.MODE_PRIVATE);
        // When nothing was saved, the time becomes -1 and the token the empty default; either way
        // the token held in TokenManager is overwritten.
        TokenManager.tokenTimeMillis = sharedPreferences.getLong("key_token_request_time", -1L);
        TokenManager.token = sharedPreferences.getString("key_token", "");
        LogFacade.debug("DfsTool", "get token from sp, and the token is "
                + (TextUtils.isEmpty(TokenManager.token) ? "empty" : "present")
                + " the time is " + TokenManager.tokenTimeMillis);

        UploadRecordManager mgr = this.manager;
        ArrayList<UploadItem> validItems = new ArrayList<>();
        ArrayList<Integer> invalidRowIds = new ArrayList<>();
        if (!pendingItems.isEmpty()) {
            for (PendingItem pendingItem : pendingItems) {
                UploadItem uploadItem = pendingItem.uploadItem;
                // A null item is reported with channel 0 and trigger time 0, and its row id is
                // queued for deletion.
                if (uploadItem == null) {
                    UploadReporter.getInstance().getClass();
                    UploadReporter.reportFailure(0, 20, "uploadItem is null", 0L, "0", 3, null);
                    invalidRowIds.add(pendingItem.rowId);
                    continue;
                }
                // Without a source path the item can never be uploaded, so its row is reported and
                // deleted as well.
                if (uploadItem.getSourceFilePath() == null) {
                    UploadReporter.getInstance().getClass();
                    UploadReporter.reportFailure(uploadItem.getChannel(), 18, "source file path is null",
                            uploadItem.getUploadTriggerTime(), "0", 3, null);
                    invalidRowIds.add(pendingItem.rowId);
                    LogFacade.warn("uploadfile", "The path is null, remove and report it");
                    continue;
                }
                validItems.add(uploadItem);
            }
            // Deletion runs under the manager's monitor, like the record add, update and remove
            // paths; it runs even when every item was valid, with an empty id list.
            synchronized (mgr) {
                mgr.getDbManager().removeUploadTasksByTaskId(invalidRowIds);
            }
        }

        // With no valid items nothing more happens, and the database list keeps whatever it held
        // before.
        if (!validItems.isEmpty()) {
            // The staged list is replaced rather than appended to, so items left from an earlier
            // check are dropped before this upload.
            this.manager.dbUploadList.clear();
            this.manager.dbUploadList.addAll(validItems);

            // DbUploadTokenCallback is given this checker so that, once a token arrives, it can
            // reach the manager and call uploadFromDb.
            if (NetworkUtils.isNetworkAvailable()) {
                if (!TokenManager.isTokenValid()) {
                    DbUploadTokenCallback cb = new DbUploadTokenCallback(this);
                    TokenManager.requestToken(cb);
                } else {
                    UploadRecordManager.uploadFromDb(this.manager);
                }
            } else {
                // Offline, the items move to the in-memory queue, where a later connected
                // broadcast picks them up through PendingUploadTask, and the staged list is
                // emptied.
                this.manager.uploadList.addAll(validItems);
                this.manager.dbUploadList.clear();
            }
        }
    }
}
