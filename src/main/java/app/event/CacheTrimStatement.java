/*
 * Holds the six-placeholder trim DELETE run by deleteRange. AND binds tighter than OR, so a row
 * matching either the age test or the rank test is deleted.
 */
package app.event;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class CacheTrimStatement extends SharedSQLiteStatement {
    public CacheTrimStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM data_cache WHERE priority <= ? AND (? - createdTs) > ? \n        OR priority <=? AND id NOT IN (SELECT id FROM data_cache WHERE priority<=? ORDER BY priority DESC, createdTs DESC LIMIT ?)";
    }
}
