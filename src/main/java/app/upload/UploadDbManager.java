/*
 * Stores pending file-upload items in the SQLite table upload_record_v2 and reads them back.
 * getDatabase opens the writable database lazily, and every query or delete goes through it,
 * returning early when it is unavailable. Rows are removed either by an MD5 of the source file
 * path, written by toContentValues, or by the table's task_id. Failures are logged and swallowed,
 * so callers see an empty list or an unchanged table instead of an exception.
 */
package app.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogFileUtils;
import app.log.LogFacade;
import com.google.gson.Gson;
import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

public final class UploadDbManager {
    public final UploadRecordDbHelper dbHelper;
    /**
     * volatile so that the double-checked lazy open in getDatabase publishes the opened instance
     * safely to other threads.
     */
    public volatile SQLiteDatabase database;

    public UploadDbManager(Context context) {
        dbHelper = new UploadRecordDbHelper(context);
    }

    public final SQLiteDatabase getDatabase() {
        if (database == null) {
            // Locking on dbHelper lets only one thread open the database; the inner check stops a
            // second open by a thread that was waiting on the lock.
            synchronized (dbHelper) {
                if (database == null) {
                    try {
                        // If opening throws, database stays null and the next call tries again.
                        database = dbHelper.getWritableDatabase();
                    } catch (SQLException e) {
                        LogFacade.error("UploadDbManager", "StickerDbManager: ", e);
                    }
                }
            }
        }
        // Returns null both when opening failed and when the held instance has since been closed;
        // a closed instance stays in the field, so later calls keep returning null.
        return (database == null || !database.isOpen()) ? null : database;
    }

    /**
     * Builds the row for one item: the whole item as Gson JSON, channel and trigger time as
     * separate columns, and item_md5 from the source path, which removeUploadTask later matches.
     */
    public static ContentValues toContentValues(final UploadItem item) {
        String json = new Gson().toJson(item);

        ContentValues cv = new ContentValues();
        cv.put("channel", item.getChannel());
        cv.put("trigger_time", item.getUploadTriggerTime());
        cv.put("upload_item", json);
        cv.put("item_md5", LogFileUtils.md5(item.getSourceFilePath()));

        return cv;
    }

    /**
     * 按触发时间倒序查询上传任务
     * @return 待上传的任务信息
     */
    public final synchronized ArrayList<PendingItem> queryUploadTasks() {
        ArrayList<PendingItem> tasks = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return tasks;
        }
        // Reads all columns with no filter, newest trigger_time first.
        Cursor cursor = db.query(
                "upload_record_v2",
                null,
                null,
                null,
                null,
                null,
                "trigger_time DESC"
        );
        if (cursor != null && !cursor.isClosed()) {
            while (cursor.moveToNext()) {
                try {
                    // task_id comes from its own column, while the item is rebuilt only from the
                    // JSON, so only channel, trigger time, retry count and source path are
                    // restored; keys missing from the JSON keep UploadItem's defaults.
                    int taskId = cursor.getInt(cursor.getColumnIndex("task_id"));

                    UploadItem item = new UploadItem();
                    JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("upload_item")));

                    if (json.has("channel")) {
                        item.setChannel(json.getInt("channel"));
                    }

                    if (json.has("uploadTriggerTime")) {
                        item.setUploadTriggerTime(json.getLong("uploadTriggerTime"));
                    }

                    if (json.has("restRetryTime")) {
                        item.setRestRetryTime(json.getInt("restRetryTime"));
                    }

                    if (json.has("sourceFilePath")) {
                        item.setSourceFilePath(json.getString("sourceFilePath"));
                    }
                    LogFacade.debug("UploadDbManager", "queryUploadTask, the sourceFilePath is " + item.getSourceFilePath() + " and the task id is " + taskId);
                    tasks.add(new PendingItem(taskId, item));
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogFacade.error("uploadfile", "queryUploadTask: ", e);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * 根据 sourceFilePath 删除任务
     * @param sourceFilePath 源文件路径
     */
    public final void removeUploadTask(String sourceFilePath) {
        String[] whereArgs = new String[1];
        // Hashing the path the same way as toContentValues lets the delete match the stored
        // item_md5 column.
        whereArgs[0] = String.valueOf(LogFileUtils.md5(sourceFilePath));
        try {
            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return;
            }
            db.delete("upload_record_v2", "item_md5=? ", whereArgs);
            LogFacade.debug("UploadDbManager", "removeUploadTask success " + sourceFilePath);
        } catch (Exception e) {
            LogFacade.error("uploadfile", "removeUploadTask: ", e);
        }
    }

    /**
     * 根据 taskId 删除任务
     * @param taskIds 任务id列表
     */
    public final void removeUploadTasksByTaskId(ArrayList<Integer> taskIds) {
        // An empty list returns before touching the database.
        if (taskIds.isEmpty()) {
            return;
        }
        // Example: ids [3, 7] join to "3, 7" and produce DELETE FROM upload_record_v2 WHERE
        // task_id IN (3, 7);.
        String joined = TextUtils.join(", ", taskIds);
        try {
            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return;
            }
            db.execSQL(String.format("DELETE FROM upload_record_v2 WHERE task_id IN (%s);", joined));
            LogFacade.debug("UploadDbManager", "removeUploadTaskByTaskId success");
        } catch (Exception e) {
            LogFacade.error("uploadfile", "removeUploadTaskByTaskId: ", e);
        }
    }
}
