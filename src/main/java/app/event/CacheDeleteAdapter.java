/*
 * Room adapter whose SQL deletes the one data_cache row with a given id. CacheDaoImpl.delete
 * acquires its statement, binds an EventRecord and runs it.
 */
package app.event;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class CacheDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    public CacheDeleteAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `data_cache` WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object value) {
        // Only id is bound, and it is matched against the id column.
        statement.bindLong(1, ((EventRecord) value).id);
    }
}
