/*
 * Implements the stat cache database for Room at schema version 2 with two tables, data_cache and
 * event_cache. The open helper builds both tables and records the identity hash on creation,
 * checks that the stored tables match the expected columns, and drops both tables when Room asks
 * for it. Change tracking covers the same two tables, clearAllTables empties them in one
 * transaction, and the two DAO accessors each create their implementation lazily, once per
 * database instance.
 */
package sg.bigo.sdk.stat.cache;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.event.CacheDaoImpl;
import app.event.EventCacheRepository;
import app.event.EventCacheRepositoryImpl;
import app.event.EventDao;

public final class CacheDatabase_Impl extends CacheDatabase {
    /** Room's identity hash of this schema (version 2). */
    private static final String IDENTITY_HASH = "stat_cache_v2_data_cache_event_cache";

    /**
     * Volatile so a DAO built under the lock in dataCacheDao is fully visible to threads that read
     * it without locking.
     */
    public volatile CacheDaoImpl _dataCacheDao;
    public volatile EventCacheRepositoryImpl _eventCacheDao;

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views, so both maps stay empty and only the two named tables are
        // tracked.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "data_cache", "event_cache");
    }

    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 2 must match the schema created below and the migration target declared in
        // CacheDatabase; the same identity hash is passed for both the current and the legacy
        // check.
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase _db) {
                // The column lists must stay identical to those expected in onValidateSchema, or a
                // freshly created database will fail its own validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `data_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appKey` INTEGER NOT NULL, `processName` TEXT NOT NULL, `msgid` INTEGER NOT NULL, `createdTs` INTEGER NOT NULL, `updatedTs` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `uri` INTEGER NOT NULL, `dataLength` INTEGER NOT NULL, `packType` TEXT NOT NULL, `eventIds` TEXT NOT NULL, `data` BLOB NOT NULL, `sender` TEXT NOT NULL, `state` INTEGER NOT NULL, `cacheType` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `event_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appKey` INTEGER NOT NULL, `processName` TEXT NOT NULL, `eventId` TEXT NOT NULL, `createdTs` INTEGER NOT NULL, `updatedTs` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `event` TEXT NOT NULL, `packType` TEXT NOT NULL)");
                // Creates Room's master table and stores the identity hash, which Room compares on
                // later opens to detect a schema that changed without a version bump.
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `data_cache`");
                _db.execSQL("DROP TABLE IF EXISTS `event_cache`");
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open handle in the base class and starts change tracking on this
                // connection.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            public final ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column gives name, SQL type, NOT NULL flag, primary-key position (1 for id,
                // 0 for every other column), default value and origin; these are compared against
                // the live table.
                HashMap<String, Column> _columnsDataCache = new HashMap<>(15);
                _columnsDataCache.put("id", new Column("id", "INTEGER", true, 1, null, 1));
                _columnsDataCache.put("appKey", new Column("appKey", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("processName", new Column("processName", "TEXT", true, 0, null, 1));
                _columnsDataCache.put("msgid", new Column("msgid", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("createdTs", new Column("createdTs", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("updatedTs", new Column("updatedTs", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("priority", new Column("priority", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("uri", new Column("uri", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("dataLength", new Column("dataLength", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("packType", new Column("packType", "TEXT", true, 0, null, 1));
                _columnsDataCache.put("eventIds", new Column("eventIds", "TEXT", true, 0, null, 1));
                _columnsDataCache.put("data", new Column("data", "BLOB", true, 0, null, 1));
                _columnsDataCache.put("sender", new Column("sender", "TEXT", true, 0, null, 1));
                _columnsDataCache.put("state", new Column("state", "INTEGER", true, 0, null, 1));
                _columnsDataCache.put("cacheType", new Column("cacheType", "INTEGER", true, 0, null, 1));
                // Both empty sets state that the table has no foreign keys and no indices.
                TableInfo _infoDataCache = new TableInfo("data_cache", _columnsDataCache, new HashSet(0), new HashSet(0));
                // Reads the columns, keys and indices actually present in the open database.
                TableInfo _existingDataCache = TableInfo.read(_db, "data_cache");
                // data_cache is checked first; a mismatch returns at once with both layouts in the
                // message, so event_cache is not examined.
                if (!_infoDataCache.equals(_existingDataCache)) {
                    return new ValidationResult(false, "data_cache(sg.bigo.sdk.stat.cache.DataCache).\n Expected:\n" + _infoDataCache + "\n Found:\n" + _existingDataCache);
                }
                HashMap<String, Column> _columnsEventCache = new HashMap<>(9);
                _columnsEventCache.put("id", new Column("id", "INTEGER", true, 1, null, 1));
                _columnsEventCache.put("appKey", new Column("appKey", "INTEGER", true, 0, null, 1));
                _columnsEventCache.put("processName", new Column("processName", "TEXT", true, 0, null, 1));
                _columnsEventCache.put("eventId", new Column("eventId", "TEXT", true, 0, null, 1));
                _columnsEventCache.put("createdTs", new Column("createdTs", "INTEGER", true, 0, null, 1));
                _columnsEventCache.put("updatedTs", new Column("updatedTs", "INTEGER", true, 0, null, 1));
                _columnsEventCache.put("priority", new Column("priority", "INTEGER", true, 0, null, 1));
                _columnsEventCache.put("event", new Column("event", "TEXT", true, 0, null, 1));
                _columnsEventCache.put("packType", new Column("packType", "TEXT", true, 0, null, 1));
                TableInfo _infoEventCache = new TableInfo("event_cache", _columnsEventCache, new HashSet(0), new HashSet(0));
                TableInfo _existingEventCache = TableInfo.read(_db, "event_cache");
                // Success is reported only once both tables have matched.
                if (_infoEventCache.equals(_existingEventCache)) {
                    return new ValidationResult(true, null);
                }
                return new ValidationResult(false, "event_cache(sg.bigo.sdk.stat.cache.EventCache).\n Expected:\n" + _infoEventCache + "\n Found:\n" + _existingEventCache);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        Context context = config.context;
        // A missing context is rejected before the platform helper is built from the
        // configuration's factory and database name.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The RoomOpenHelper is registered as the callback, so its delegate above runs when the
        // underlying database is created, upgraded or opened.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(config.name).callback(helper).build());
    }

    @Override
    public final void clearAllTables() {
        // Obtaining the writable database opens it, running creation or migration if needed,
        // before the transaction starts.
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `data_cache`");
            _db.execSQL("DELETE FROM `event_cache`");
            // Marked successful only after both deletes; if either throws, endTransaction rolls
            // back and both tables keep their rows.
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public final EventDao dataCacheDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two racing threads from creating two instances.
        if (this._dataCacheDao != null) {
            return this._dataCacheDao;
        }
        synchronized (this) {
            if (this._dataCacheDao == null) {
                this._dataCacheDao = new CacheDaoImpl(this);
            }
        }
        return this._dataCacheDao;
    }

    @Override
    public final EventCacheRepository eventCacheDao() {
        // Same double-checked lazy creation as dataCacheDao, guarded by the same lock on this
        // database.
        if (this._eventCacheDao != null) {
            return this._eventCacheDao;
        }
        synchronized (this) {
            if (this._eventCacheDao == null) {
                this._eventCacheDao = new EventCacheRepositoryImpl(this);
            }
        }
        return this._eventCacheDao;
    }
}
