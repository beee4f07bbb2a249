package app.event;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class CacheInsertAdapter extends EntityInsertionAdapter {
    public CacheInsertAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL for the id column; any other id is inserted as
        // given. On a constraint conflict, OR ABORT fails the statement instead of replacing the
        // row.
        return "INSERT OR ABORT INTO `data_cache` (`id`,`appKey`,`processName`,`msgid`,`createdTs`,`updatedTs`,`priority`,`uri`,`dataLength`,`packType`,`eventIds`,`data`,`sender`,`state`,`cacheType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object value) {
        EventRecord eventRecord = (EventRecord) value;
        // Positions 1 to 15 follow the column list in createQuery(), and each field goes to the
        // column of the same name.
        statement.bindLong(1, eventRecord.id);
        statement.bindLong(2, eventRecord.appKey);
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
    }
}
