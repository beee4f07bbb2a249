/*
 * Declares the Room database behind the stat cache: two DAO accessors, filled in by the generated
 * subclass, and a migration that takes the schema from version 1 to 2.
 */
package sg.bigo.sdk.stat.cache;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.event.EventCacheRepository;
import app.event.EventDao;

import runtime.ParamChecks;

public abstract class CacheDatabase extends RoomDatabase {
    public static final Companion Companion = new Companion();
    /**
     * Adds three columns to data_cache, each NOT NULL with a default so rows already stored stay
     * valid; existing data is otherwise untouched.
     */
    public static final Migration MIGRATION_ADD_CACHE_COLUMNS = new Migration(1, 2) {
        @Override
        public final void migrate(SupportSQLiteDatabase sqlDb) {
            ParamChecks.checkNotNull("database", sqlDb);
            sqlDb.execSQL("ALTER TABLE data_cache ADD eventIds TEXT NOT NULL DEFAULT ''");
            sqlDb.execSQL("ALTER TABLE data_cache ADD state INTEGER NOT NULL DEFAULT 0");
            sqlDb.execSQL("ALTER TABLE data_cache ADD cacheType INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final class Companion {
    }

    public abstract EventDao dataCacheDao();

    public abstract EventCacheRepository eventCacheDao();
}
