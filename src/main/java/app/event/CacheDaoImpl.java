/*
 * Implements EventDao over the data_cache table of one Room database. Insert, delete and update
 * each hand an EventRecord to one of three adapters built in the constructor. Each adapter pairs
 * its SQL with a bind step that maps record fields to statement positions. deleteRange binds its
 * six trim values itself. The read methods build a RoomSQLiteQuery, walk the Cursor and turn rows
 * into EventRecord objects. The state column splits the reads: size and loadAll see only rows with
 * state 1, query sees only rows with any other state, and countAll sees every row.
 */
package app.event;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import sg.bigo.sdk.stat.StatClient;

/**
 * Every method runs assertNotSuspendingTransaction(), then beginTransaction(), then its work.
 * setTransactionSuccessful() is reached only when that work ends without throwing, and
 * endTransaction() runs in a finally block either way.
 */
public final class CacheDaoImpl implements EventDao {
    /**
     * The same instance is passed to every adapter and statement below, and each method opens its
     * transaction on it.
     */
    public final RoomDatabase database;
    public final CacheInsertAdapter insertAdapter;
    public final CacheDeleteAdapter deleteAdapter;
    public final CacheUpdateAdapter updateAdapter;
    public final CacheTrimStatement trimStatement;

    public CacheDaoImpl(RoomDatabase database) {
        this.database = database;
        // All four statement holders are built once against the same database and kept for the
        // life of this object.
        this.insertAdapter = new CacheInsertAdapter(database);
        this.deleteAdapter = new CacheDeleteAdapter(database);
        this.updateAdapter = new CacheUpdateAdapter(database);
        this.trimStatement = new CacheTrimStatement(database);
    }

    /**
     * The insert SQL turns an id of 0 into NULL, so such records are stored with an id the
     * database assigns, and insert() does not return it.
     */
    @Override
    public final void insert(EventRecord... records) {
        // All records go through a single insert() call inside one transaction, so it is not marked successful
        // if any record throws.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(records);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    // Deletes the row with the record's id and returns the number of removed rows.
    @Override
    public final int delete(EventRecord record) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        // Declared outside the try so the count can be returned after endTransaction() has run.
        int deleted;
        try {
            CacheDeleteAdapter cacheDeleteAdapter = this.deleteAdapter;
            // The statement taken from acquire() is handed back through release() in the inner finally, even
            // when binding or execution throws.
            SupportSQLiteStatement statement = cacheDeleteAdapter.acquire();
            int removed;
            try {
                cacheDeleteAdapter.bind(statement, record);
                // This is 0 when no row has the record's id.
                removed = statement.executeUpdateDelete();
            } finally {
                cacheDeleteAdapter.release(statement);
            }
            deleted = removed;
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return deleted;
    }

    // Writes all columns of the record back to the row with its id.
    @Override
    public final void update(EventRecord record) {
        // A record whose id matches no row changes nothing and raises no error, because the row
        // count from executeUpdateDelete() is discarded.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            CacheUpdateAdapter cacheUpdateAdapter = this.updateAdapter;
            SupportSQLiteStatement statement = cacheUpdateAdapter.acquire();
            try {
                cacheUpdateAdapter.bind(statement, record);
                statement.executeUpdateDelete();
            } finally {
                cacheUpdateAdapter.release(statement);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Counts rows whose state is 1. count stays 0 only when the cursor has no first row.
     */
    @Override
    public final int size() {
        // Acquired with zero bind arguments because the SQL has no placeholders.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(1) FROM data_cache WHERE state = 1", 0);
        this.database.assertNotSuspendingTransaction();
        int count = 0;
        this.database.beginTransaction();
        try {
            Cursor cursor = this.database.query(query);
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                this.database.setTransactionSuccessful();
            } finally {
                // The cursor is closed before query.release(), and both run before endTransaction() in the outer
                // finally.
                cursor.close();
                query.release();
            }
        } finally {
            this.database.endTransaction();
        }
        return count;
    }

    /**
     * Counts every row whatever its state, so countAll() minus size() is the number of rows with a
     * state other than 1, the rows query() draws from.
     */
    @Override
    public final int countAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(1) FROM data_cache", 0);
        this.database.assertNotSuspendingTransaction();
        int count = 0;
        this.database.beginTransaction();
        try {
            Cursor cursor = this.database.query(query);
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                this.database.setTransactionSuccessful();
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            this.database.endTransaction();
        }
        return count;
    }

    /**
     * Returns every row with state 1, with no ORDER BY and no limit, so the list grows with the
     * table. An empty table gives an empty list.
     */
    @Override
    public final ArrayList loadAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM data_cache WHERE state = 1", 0);
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            Cursor cursor = this.database.query(query);
            try {
                // Indexes are resolved by name once, before the loop, so the column order of
                // SELECT * does not matter. A missing column throws before any row is read.
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int appKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "appKey");
                int processNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "processName");
                int msgidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgid");
                int createdTsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdTs");
                int updatedTsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updatedTs");
                int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
                int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uri");
                int dataLengthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dataLength");
                int packTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packType");
                int eventIdsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventIds");
                int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "data");
                int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
                int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                int cacheTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cacheType");
                ArrayList records = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Each row becomes one EventRecord. data is read as a blob, and text columns
                    // holding NULL come back as null strings.
                    records.add(new EventRecord(cursor.getInt(idIndex), cursor.getInt(appKeyIndex), cursor.getString(processNameIndex), cursor.getLong(msgidIndex), cursor.getLong(createdTsIndex), cursor.getLong(updatedTsIndex), cursor.getInt(priorityIndex), cursor.getInt(uriIndex), cursor.getLong(dataLengthIndex), cursor.getString(packTypeIndex), cursor.getString(eventIdsIndex), cursor.getBlob(dataIndex), cursor.getString(senderIndex), cursor.getInt(stateIndex), cursor.getInt(cacheTypeIndex)));
                }
                this.database.setTransactionSuccessful();
                // Returning here still runs both finally blocks: the cursor is closed, the query
                // released, then the transaction ended.
                return records;
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns at most 20 rows for this appKey and processName whose state is not 1 and whose
     * priority is at least minPriority. They come highest priority first and, within one priority,
     * oldest updatedTs first. With minPriority 3, rows of priority 5, 3 and 1 come back as the 5
     * row then the 3 row, and the 1 row is left out.
     */
    @Override
    public final ArrayList query(int appKey, int minPriority, String processName) {
        // The four placeholders are appKey, processName, minPriority and the row limit, bound in
        // that order below.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM data_cache WHERE appKey=? AND processName=? AND state!=1 AND priority >= ? ORDER BY priority DESC,updatedTs LIMIT ?", 4);
        query.bindLong(1, appKey);
        // A null processName binds NULL, and processName=NULL is never true in SQL, so the result
        // is then empty.
        if (processName == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, processName);
        }
        query.bindLong(3, minPriority);
        query.bindLong(4, 20);
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            Cursor cursor = this.database.query(query);
            try {
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int appKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "appKey");
                int processNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "processName");
                int msgidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msgid");
                int createdTsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdTs");
                int updatedTsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updatedTs");
                int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
                int uriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uri");
                int dataLengthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dataLength");
                int packTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packType");
                int eventIdsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventIds");
                int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "data");
                int senderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
                int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                int cacheTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cacheType");
                ArrayList records = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    records.add(new EventRecord(cursor.getInt(idIndex), cursor.getInt(appKeyIndex), cursor.getString(processNameIndex), cursor.getLong(msgidIndex), cursor.getLong(createdTsIndex), cursor.getLong(updatedTsIndex), cursor.getInt(priorityIndex), cursor.getInt(uriIndex), cursor.getLong(dataLengthIndex), cursor.getString(packTypeIndex), cursor.getString(eventIdsIndex), cursor.getBlob(dataIndex), cursor.getString(senderIndex), cursor.getInt(stateIndex), cursor.getInt(cacheTypeIndex)));
                }
                this.database.setTransactionSuccessful();
                return records;
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            this.database.endTransaction();
        }
    }

    // Drops low-priority rows that are older than maxAge or beyond the newest limit ones.
    @Override
    public final int deleteRange(long now, long maxAge, int limit) {
        // Returns the number of rows deleted, and only rows with priority at or below
        // StatClient.NORM_PRIORITY are touched. Take limit 2, now 100, maxAge 75 and three such
        // rows of equal priority created at 10, 50 and 80. The age test removes the row at 10,
        // since 100 - 10 = 90 > 75, and the rank test keeps 80 and 50, so 1 row is deleted.
        this.database.assertNotSuspendingTransaction();
        // Values are bound before beginTransaction(). The statement goes back through
        // trimStatement.release() after endTransaction(), even when execution throws.
        SupportSQLiteStatement statement = this.trimStatement.acquire();
        // One cap is bound at positions 1, 4 and 5, so both OR branches and the ranking subquery
        // use the same priority limit.
        long maxPriority = StatClient.NORM_PRIORITY;
        statement.bindLong(1, maxPriority);
        statement.bindLong(2, now);
        statement.bindLong(3, maxAge);
        statement.bindLong(4, maxPriority);
        statement.bindLong(5, maxPriority);
        // The sixth placeholder is the subquery LIMIT. A limit of 0 empties the subquery, so every
        // capped row is deleted, while a negative limit means no limit in SQLite, so only the age
        // test deletes.
        statement.bindLong(6, limit);
        this.database.beginTransaction();
        try {
            int removed = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return removed;
        } finally {
            this.database.endTransaction();
            this.trimStatement.release(statement);
        }
    }
}
