/*
 * Room adapter that rewrites all fifteen columns of the data_cache row whose id matches an
 * EventRecord. CacheDaoImpl.update acquires its statement, calls bind() with the record, executes
 * it and releases it.
 */
package app.event;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class CacheUpdateAdapter extends EntityDeletionOrUpdateAdapter {
    public CacheUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // OR ABORT makes a constraint conflict throw from executeUpdateDelete(), so update() never
        // reaches setTransactionSuccessful() and the change is rolled back.
        return "UPDATE OR ABORT `data_cache` SET `id` = ?,`appKey` = ?,`processName` = ?,`msgid` = ?,`createdTs` = ?,`updatedTs` = ?,`priority` = ?,`uri` = ?,`dataLength` = ?,`packType` = ?,`eventIds` = ?,`data` = ?,`sender` = ?,`state` = ?,`cacheType` = ? WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object value) {
        EventRecord eventRecord = (EventRecord) value;
        // Positions 1 to 15 follow the SET list order in createQuery(), so adding or moving a
        // column there means renumbering every bind below.
        statement.bindLong(1, eventRecord.id);
        statement.bindLong(2, eventRecord.appKey);
        // Nullable reference fields bind SQL NULL explicitly. The int and long fields always bind
        // a number, so those columns never receive NULL from here.
        if (eventRecord.processName == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, eventRecord.processName);
        }
        statement.bindLong(4, eventRecord.msgid);
        statement.bindLong(5, eventRecord.createdTs);
        statement.bindLong(6, eventRecord.updatedTs);
        statement.bindLong(7, eventRecord.priority);
        statement.bindLong(8, eventRecord.uri);
        statement.bindLong(9, eventRecord.dataLength);
        if (eventRecord.packType == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, eventRecord.packType);
        }
        if (eventRecord.eventIds == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, eventRecord.eventIds);
        }
        if (eventRecord.data == null) {
            statement.bindNull(12);
        } else {
            statement.bindBlob(12, eventRecord.data);
        }
        if (eventRecord.sender == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, eventRecord.sender);
        }
        statement.bindLong(14, eventRecord.state);
        statement.bindLong(15, eventRecord.cacheType);
        // id is bound a second time for the WHERE clause, so the id that is set equals the id
        // matched and the row keeps its id.
        statement.bindLong(16, eventRecord.id);
    }
}
