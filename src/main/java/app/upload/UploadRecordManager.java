/*
 * Process-wide coordinator for queued file uploads. It keeps an in-memory queue and a list staged
 * from the database, persists queued items as rows matched by an MD5 of their source path, and
 * runs each upload as a ZipUploadTask on the executor. Callbacks feed results back: success
 * removes the row, and a retryable failure rewrites the row with fewer retries and re-queues the
 * item. Database access goes through a lazily created UploadDbManager while this object's monitor
 * is held.
 */
package app.upload;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.LogFacade;
import app.upload.UploadScheduler.UploadCallback;
import dfs.TokenManager;
import sg.bigo.core.task.AppExecutors;
import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;
import app.module.AppContext;
import app.util.LogFileUtils;

public final class UploadRecordManager {

    /**
     * Created on the first getInstance call; because getInstance is synchronized on the class,
     * concurrent first calls still share one instance.
     */
    public static UploadRecordManager instance;
    /**
     * Volatile, so a value written on one thread is seen by the network receiver running on
     * another.
     */
    public static volatile boolean sdkInitialized;

    /**
     * In-memory queue: addRecord prepends to it, failed retries append to it, and uploadFromCache
     * drains it.
     */
    public final CopyOnWriteArrayList<UploadItem> uploadList = new CopyOnWriteArrayList<>();
    /**
     * Filled by UploadCacheChecker, which replaces its contents on each check; uploadFromDb reads
     * it without clearing it.
     */
    public final CopyOnWriteArrayList<UploadItem> dbUploadList = new CopyOnWriteArrayList<>();
    public UploadDbManager dbManager;

    public static synchronized UploadRecordManager getInstance() {
        if (instance == null) {
            instance = new UploadRecordManager();
        }
        return instance;
    }

    public static boolean isSdkInitialized() {
        LogFacade.debug("uploadfile", "sdk init: " + sdkInitialized);
        return sdkInitialized;
    }

    /**
     * Static method that takes the manager explicitly; it submits one ZipUploadTask per non-null
     * staged item, each with an UploadItemCallback bound to that item.
     */
    public static void uploadFromDb(UploadRecordManager mgr) {
        CopyOnWriteArrayList<UploadItem> dbList = mgr.dbUploadList;
        LogFacade.info("uploadfile", "uploadFromDb record manager upload ,uploadListFromDb size = " + dbList.size());

        if (dbList.isEmpty()) {
            return;
        }

        // The copy fixes the set of items uploaded in this pass, even if the list changes during
        // the loop.
        ArrayList<UploadItem> snapshot = new ArrayList<>(dbList);
        for (UploadItem uploadItem : snapshot) {
            if (uploadItem == null) {
                continue;
            }

            int channel = uploadItem.getChannel();
            String filePath = uploadItem.getSourceFilePath();
            int retryTime = uploadItem.getRestRetryTime();
            long triggerTime = uploadItem.getUploadTriggerTime();
            UploadCallback callback = new UploadItemCallback(mgr, uploadItem);

            // The token is read per item at submit time, and a null token is passed on as an empty
            // string.
            String token = TokenManager.token;
            if (token == null) {
                token = "";
            }

            // The extraInfo argument carries a label naming the entry point, which ZipUploadTask
            // forwards to failure reports and to the upload service.
            AppExecutors.get().execute(1, new ZipUploadTask(filePath, channel, triggerTime, retryTime,
                    "uploadFromDb", callback, token));
        }
    }

    public final synchronized void addRecord(UploadItem uploadItem) {
        // New items go to the head of the queue and are persisted within the same locked call.
        uploadList.add(0, uploadItem);
        LogFacade.info("uploadfile", "addRecord the channel is " + uploadItem.getChannel()
                + " and the source file is " + uploadItem.getSourceFilePath());

        // A null database skips persisting, but the item still stays in the in-memory queue.
        SQLiteDatabase db = this.getDbManager().getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                ContentValues values = UploadDbManager.toContentValues(uploadItem);
                // With CONFLICT_REPLACE a row colliding on the unique item_md5 is replaced instead of
                // failing. Insert errors are only logged. endTransaction in
                // finally rolls back unless the transaction was marked successful.
                db.insertWithOnConflict("upload_record_v2", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogFacade.error("uploadfile", "insertUploadTask: ", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Rows are removed by source path under the monitor; a null path skips the delete entirely.
     */
    public static void removeRecord(UploadRecordManager mgr, String filePath) {
        synchronized (mgr) {
            if (filePath != null) {
                mgr.getDbManager().removeUploadTask(filePath);
            }
        }
    }

    public static void updateRecord(UploadRecordManager mgr, UploadItem uploadItem) {
        synchronized (mgr) {
            UploadDbManager dbManager = mgr.getDbManager();

            // The row is matched by the MD5 of the source path in the unique item_md5 column; if
            // no row matches, the update changes nothing.
            String[] selectionArgs = new String[]{String.valueOf(LogFileUtils.md5(uploadItem.getSourceFilePath()))};

            try {
                SQLiteDatabase sqlDb = dbManager.getDatabase();
                if (sqlDb != null) {
                    ContentValues cv = UploadDbManager.toContentValues(uploadItem);
                    // Update errors are logged and swallowed, so callers still re-queue the item
                    // afterwards.
                    sqlDb.update("upload_record_v2", cv, "item_md5=? ", selectionArgs);
                }
            } catch (Exception e) {
                LogFacade.error("uploadfile", "updateUploadTask: ", e);
            }
        }
    }

    /**
     * The queue is copied and cleared under the monitor before any upload starts, so items
     * re-queued by failure callbacks wait for the next call.
     */
    public final synchronized void uploadFromCache() {
        ArrayList<UploadItem> listCopy = new ArrayList<>(uploadList);
        uploadList.clear();

        for (UploadItem uploadItem : listCopy) {
            if (uploadItem == null) {
                continue;
            }

            int channel = uploadItem.getChannel();
            String filePath = uploadItem.getSourceFilePath();
            int retryTime = uploadItem.getRestRetryTime();
            long triggerTime = uploadItem.getUploadTriggerTime();

            // Applies the same retry rule as UploadItemCallback: 3 steps to 2 and 2 to 1, while
            // any other count or error 15 deletes the row.
            UploadCallback callback = new UploadCallback() {
                @Override
                public void onSuccess() {
                    String msg = "uploadFromCache success and remove item " + uploadItem.getSourceFilePath();
                    LogFacade.debug("uploadfile", msg);
                    UploadRecordManager.removeRecord(UploadRecordManager.this, uploadItem.getSourceFilePath());
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    int nextRetry = -1;
                    switch (uploadItem.getRestRetryTime()) {
                        case 2:
                            nextRetry = 1;
                            break;
                        case 3:
                            nextRetry = 2;
                            break;
                    }

                    if (nextRetry == -1 || errorCode == 15) {
                        UploadRecordManager.removeRecord(UploadRecordManager.this, uploadItem.getSourceFilePath());
                    } else {
                        UploadItem newItem = new UploadItem();
                        newItem.setRestRetryTime(nextRetry);
                        newItem.setSourceFilePath(uploadItem.getSourceFilePath());
                        newItem.setChannel(uploadItem.getChannel());
                        newItem.setUploadTriggerTime(uploadItem.getUploadTriggerTime());
                        UploadRecordManager.updateRecord(UploadRecordManager.this, newItem);

                        // Re-queued copies only wait in memory; they are uploaded on the next
                        // uploadFromCache, for example after a connected network broadcast.
                        synchronized (UploadRecordManager.this) {
                            uploadList.add(newItem);
                        }
                    }
                }
            };

            String token = TokenManager.token;
            if (token == null) {
                token = "";
            }

            AppExecutors.get().execute(1, new ZipUploadTask(filePath, channel, triggerTime, retryTime,
                    "uploadFromCache", callback, token));
        }
    }

    public final UploadDbManager getDbManager() {
        // Lazily created and not synchronized itself. Calls made under the manager lock all get a
        // single manager.
        if (dbManager == null) {
            dbManager = new UploadDbManager(AppContext.getContext());
        }
        return dbManager;
    }
}
