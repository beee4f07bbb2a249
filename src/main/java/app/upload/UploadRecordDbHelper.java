/*
 * SQLite open helper for the upload record table; any change of schema version drops the table and
 * recreates it, discarding every stored record.
 */
package app.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class UploadRecordDbHelper extends SQLiteOpenHelper {

    /**
     * item_md5 is unique, so addRecord replaces a colliding row instead of failing, and
     * updateRecord finds rows through this column.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE upload_record_v2 (task_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel INTEGER DEFAULT 0, " +
                    "trigger_time INTEGER DEFAULT 0, " +
                    "upload_item TEXT NOT NULL, " +
                    "item_md5 TEXT UNIQUE)";

    public UploadRecordDbHelper(Context context) {
        super(context, "upload_record_v2", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS upload_record_v2");
        db.execSQL(CREATE_TABLE_SQL);
    }
}
