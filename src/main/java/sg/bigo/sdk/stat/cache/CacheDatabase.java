package sg.bigo.sdk.stat.cache;

import database.BootRecord;

import app.event.EventCacheRepository;
import app.event.EventDao;

import framework.SqlDb;

import runtime.ParamChecks;

import migration.Migration;

/**
 * Stat cache database holding the data_cache and event_cache tables.
 */
public abstract class CacheDatabase extends BootRecord {
    public static final Companion Companion = new Companion();
    /**
     * SQLite requires a non-null default when adding a NOT NULL column, so rows that already exist
     * get an empty eventIds and 0 for state and cacheType.
     */
    public static final Migration MIGRATION_ADD_CACHE_COLUMNS = new Migration() {
        @Override
        public final void migrate(SqlDb sqlDb) {
            ParamChecks.checkNotNull("database", sqlDb);
            sqlDb.execSql("ALTER TABLE data_cache ADD eventIds TEXT NOT NULL DEFAULT ''");
            sqlDb.execSql("ALTER TABLE data_cache ADD state INTEGER NOT NULL DEFAULT 0");
            sqlDb.execSql("ALTER TABLE data_cache ADD cacheType INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final class Companion {
    }

    public abstract EventDao dataCacheDao();

    public abstract EventCacheRepository eventCacheDao();
}
