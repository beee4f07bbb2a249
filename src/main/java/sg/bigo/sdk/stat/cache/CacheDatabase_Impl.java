package sg.bigo.sdk.stat.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import database.BootConfig;
import database.DbConfig;
import database.LoopLogger;
import database.LoopLogger.Callback;
import database.LoopLogger.LogListener;

import app.event.CacheDaoImpl;
import app.event.EventCacheRepository;
import event.EventCacheRepositoryImpl;
import app.event.EventDao;

import framework.SqlDb;
import framework.SqlDbOpenHelper;

import schema.TableSchema;
import schema.TableSchema.ColumnSpec;

import sqlite.OpenHelper;

/**
 * Generated implementation that wires schema validation and lazily created DAOs.
 */
public final class CacheDatabase_Impl extends CacheDatabase {
    public volatile CacheDaoImpl _dataCacheDao;
    public volatile EventCacheRepositoryImpl _eventCacheDao;

    @Override
    public final BootConfig createInvalidationTracker() {
        HashMap<String, Set<String>> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // Changes to data_cache and event_cache are what get tracked; no shadow or view tables
        // exist.
        return new BootConfig(this, shadowTablesMap, viewTables, "data_cache", "event_cache");
    }

    @Override
    public final OpenHelper createOpenHelper(DbConfig config) {
        LoopLogger helper = new LoopLogger(config, new Callback() {
            @Override
            public final LogListener onValidate(SqlDb _db) {
                // These 15 columns include the three added by MIGRATION_ADD_CACHE_COLUMNS; a
                // database opened without that migration fails validation here.
                HashMap<String, ColumnSpec> hashMap = new HashMap<>(15);
                hashMap.put("id", new ColumnSpec("id", "INTEGER", true, 1, null, 1));
                hashMap.put("appKey", new ColumnSpec("appKey", "INTEGER", true, 0, null, 1));
                hashMap.put("processName", new ColumnSpec("processName", "TEXT", true, 0, null, 1));
                hashMap.put("msgid", new ColumnSpec("msgid", "INTEGER", true, 0, null, 1));
                hashMap.put("createdTs", new ColumnSpec("createdTs", "INTEGER", true, 0, null, 1));
                hashMap.put("updatedTs", new ColumnSpec("updatedTs", "INTEGER", true, 0, null, 1));
                hashMap.put("priority", new ColumnSpec("priority", "INTEGER", true, 0, null, 1));
                hashMap.put("uri", new ColumnSpec("uri", "INTEGER", true, 0, null, 1));
                hashMap.put("dataLength", new ColumnSpec("dataLength", "INTEGER", true, 0, null, 1));
                hashMap.put("packType", new ColumnSpec("packType", "TEXT", true, 0, null, 1));
                hashMap.put("eventIds", new ColumnSpec("eventIds", "TEXT", true, 0, null, 1));
                hashMap.put("data", new ColumnSpec("data", "BLOB", true, 0, null, 1));
                hashMap.put("sender", new ColumnSpec("sender", "TEXT", true, 0, null, 1));
                hashMap.put("state", new ColumnSpec("state", "INTEGER", true, 0, null, 1));
                hashMap.put("cacheType", new ColumnSpec("cacheType", "INTEGER", true, 0, null, 1));
                TableSchema _schema = new TableSchema("data_cache", hashMap, new HashSet(0), new HashSet(0));
                TableSchema table = TableSchema.read(_db, "data_cache");
                // event_cache is checked only after data_cache matches, so one failure message
                // names one table.
                if (!_schema.equals(table)) {
                    return new LogListener(false, "data_cache(sg.bigo.sdk.stat.cache.DataCache).\n Expected:\n" + _schema + "\n Found:\n" + table);
                }
                HashMap<String, ColumnSpec> hashMap2 = new HashMap<>(9);
                hashMap2.put("id", new ColumnSpec("id", "INTEGER", true, 1, null, 1));
                hashMap2.put("appKey", new ColumnSpec("appKey", "INTEGER", true, 0, null, 1));
                hashMap2.put("processName", new ColumnSpec("processName", "TEXT", true, 0, null, 1));
                hashMap2.put("eventId", new ColumnSpec("eventId", "TEXT", true, 0, null, 1));
                hashMap2.put("createdTs", new ColumnSpec("createdTs", "INTEGER", true, 0, null, 1));
                hashMap2.put("updatedTs", new ColumnSpec("updatedTs", "INTEGER", true, 0, null, 1));
                hashMap2.put("priority", new ColumnSpec("priority", "INTEGER", true, 0, null, 1));
                hashMap2.put("event", new ColumnSpec("event", "TEXT", true, 0, null, 1));
                hashMap2.put("packType", new ColumnSpec("packType", "TEXT", true, 0, null, 1));
                // Same check for event_cache; success is reported only when both tables match.
                TableSchema _schema2 = new TableSchema("event_cache", hashMap2, new HashSet(0), new HashSet(0));
                TableSchema table2 = TableSchema.read(_db, "event_cache");
                if (_schema2.equals(table2)) {
                    return new LogListener(true, null);
                }
                return new LogListener(false, "event_cache(sg.bigo.sdk.stat.cache.EventCache).\n Expected:\n" + _schema2 + "\n Found:\n" + table2);
            }
        });
        Context context = config.context;
        // The callback is built before this check, but nothing is opened until a context is
        // present.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        return new SqlDbOpenHelper(context, config.name, helper);
    }

    @Override
    public final EventDao dataCacheDao() {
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
