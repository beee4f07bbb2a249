package app.event;

import android.database.Cursor;

import java.util.ArrayList;

import o.h_2;
import o.l;
import s.e_2;

/**
 * Every method runs database.b(), then c(), then its work. h() is reached only when that work ends
 * without throwing, and f() runs in a finally block either way.
 */
public final class CacheDaoImpl implements EventDao {
    public final h_2 database;
    public final CacheInsertAdapter insertAdapter;
    public final CacheDeleteAdapter deleteAdapter;
    public final CacheUpdateAdapter updateAdapter;
    public final CacheTrimStatement trimStatement;

    public CacheDaoImpl(h_2 database) {
        this.database = database;
        this.insertAdapter = new CacheInsertAdapter(database);
        this.deleteAdapter = new CacheDeleteAdapter(database);
        this.updateAdapter = new CacheUpdateAdapter(database);
        this.trimStatement = new CacheTrimStatement(database);
    }

    @Override
    public final void insert(EventRecord... records) {
        // All records go through a single e() call inside one c()/f() bracket, so h() is skipped
        // if any record throws.
        this.database.b();
        this.database.c();
        try {
            this.insertAdapter.e(records);
            this.database.h();
        } finally {
            this.database.f();
        }
    }

    // Deletes the row with the record's id and returns the number of removed rows.
    @Override
    public final int update(EventRecord record) {
        this.database.b();
        this.database.c();
        int deleted;
        try {
            CacheDeleteAdapter cacheDeleteAdapter = this.deleteAdapter;
            // The statement taken from a() is handed back through c() in the inner finally, even
            // when binding or execution throws.
            e_2 statement = cacheDeleteAdapter.a();
            int executeUpdateDelete;
            try {
                cacheDeleteAdapter.d(statement, record);
                // This is 0 when no row has the record's pid as its id.
                executeUpdateDelete = statement.c.executeUpdateDelete();
            } finally {
                cacheDeleteAdapter.c(statement);
            }
            deleted = executeUpdateDelete;
            this.database.h();
        } finally {
            this.database.f();
        }
        return deleted;
    }

    // Writes all columns of the record back to the row with its id.
    @Override
    public final void save(EventRecord record) {
        this.database.b();
        this.database.c();
        try {
            CacheUpdateAdapter cacheUpdateAdapter = this.updateAdapter;
            e_2 statement = cacheUpdateAdapter.a();
            try {
                cacheUpdateAdapter.d(statement, record);
                // The row count is discarded. A record whose id has no row changes nothing and is
                // not inserted.
                statement.c.executeUpdateDelete();
            } finally {
                cacheUpdateAdapter.c(statement);
            }
            this.database.h();
        } finally {
            this.database.f();
        }
    }

    @Override
    public final int size() {
        // Only rows with state = 1 are counted; countAll() counts every row. The count stays 0 if
        // the cursor has no first row.
        l query = l.n(0, "SELECT count(1) FROM data_cache WHERE state = 1");
        this.database.b();
        int count = 0;
        this.database.c();
        try {
            Cursor cursor = this.database.g(query);
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                this.database.h();
            } finally {
                // The cursor is closed before query.y(), and both run before f() in the outer
                // finally.
                cursor.close();
                query.y();
            }
        } finally {
            this.database.f();
        }
        return count;
    }

    @Override
    public final int countAll() {
        l query = l.n(0, "SELECT count(1) FROM data_cache");
        this.database.b();
        int count = 0;
        this.database.c();
        try {
            Cursor cursor = this.database.g(query);
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                this.database.h();
            } finally {
                cursor.close();
                query.y();
            }
        } finally {
            this.database.f();
        }
        return count;
    }

    @Override
    public final ArrayList loadAll() {
        // This uses the same state = 1 filter as size(), so the list length equals size() when no
        // rows change in between.
        l query = l.n(0, "SELECT * FROM data_cache WHERE state = 1");
        this.database.b();
        this.database.c();
        try {
            Cursor cursor = this.database.g(query);
            try {
                // Column positions are looked up by name once, before the loop, so the order of
                // the SELECT * columns does not matter.
                int idIndex = d3.c_2.M(cursor, "id");
                int appKeyIndex = d3.c_2.M(cursor, "appKey");
                int processNameIndex = d3.c_2.M(cursor, "processName");
                int msgidIndex = d3.c_2.M(cursor, "msgid");
                int createdTsIndex = d3.c_2.M(cursor, "createdTs");
                int updatedTsIndex = d3.c_2.M(cursor, "updatedTs");
                int priorityIndex = d3.c_2.M(cursor, "priority");
                int uriIndex = d3.c_2.M(cursor, "uri");
                int dataLengthIndex = d3.c_2.M(cursor, "dataLength");
                int packTypeIndex = d3.c_2.M(cursor, "packType");
                int eventIdsIndex = d3.c_2.M(cursor, "eventIds");
                int dataIndex = d3.c_2.M(cursor, "data");
                int senderIndex = d3.c_2.M(cursor, "sender");
                int stateIndex = d3.c_2.M(cursor, "state");
                int cacheTypeIndex = d3.c_2.M(cursor, "cacheType");
                // getCount() only sets the starting capacity.
                ArrayList arrayList = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Arguments follow the table's column order, from id through cacheType.
                    arrayList.add(new EventRecord(cursor.getInt(idIndex), cursor.getInt(appKeyIndex), cursor.getString(processNameIndex), cursor.getLong(msgidIndex), cursor.getLong(createdTsIndex), cursor.getLong(updatedTsIndex), cursor.getInt(priorityIndex), cursor.getInt(uriIndex), cursor.getLong(dataLengthIndex), cursor.getString(packTypeIndex), cursor.getString(eventIdsIndex), cursor.getBlob(dataIndex), cursor.getString(senderIndex), cursor.getInt(stateIndex), cursor.getInt(cacheTypeIndex)));
                }
                this.database.h();
                return arrayList;
            } finally {
                cursor.close();
                query.y();
            }
        } finally {
            this.database.f();
        }
    }

    @Override
    public final ArrayList query(int appKey, int minPriority, String processName) {
        // This selects only rows whose state is not 1. Highest priority comes first, then the
        // oldest updatedTs, with at most 20 rows.
        l query = l.n(4, "SELECT * FROM data_cache WHERE appKey=? AND processName=? AND state!=1 AND priority >= ? ORDER BY priority DESC,updatedTs LIMIT ?");
        // Positions follow the order of the ? marks: 1 is appKey, 2 is processName, 3 is
        // minPriority and 4 is the row limit.
        query.u(1, appKey);
        if (processName == null) {
            query.w(2);
        } else {
            query.x(2, processName);
        }
        query.u(3, minPriority);
        query.u(4, 20);
        this.database.b();
        this.database.c();
        try {
            Cursor cursor = this.database.g(query);
            try {
                int idIndex = d3.c_2.M(cursor, "id");
                int appKeyIndex = d3.c_2.M(cursor, "appKey");
                int processNameIndex = d3.c_2.M(cursor, "processName");
                int msgidIndex = d3.c_2.M(cursor, "msgid");
                int createdTsIndex = d3.c_2.M(cursor, "createdTs");
                int updatedTsIndex = d3.c_2.M(cursor, "updatedTs");
                int priorityIndex = d3.c_2.M(cursor, "priority");
                int uriIndex = d3.c_2.M(cursor, "uri");
                int dataLengthIndex = d3.c_2.M(cursor, "dataLength");
                int packTypeIndex = d3.c_2.M(cursor, "packType");
                int eventIdsIndex = d3.c_2.M(cursor, "eventIds");
                int dataIndex = d3.c_2.M(cursor, "data");
                int senderIndex = d3.c_2.M(cursor, "sender");
                int stateIndex = d3.c_2.M(cursor, "state");
                int cacheTypeIndex = d3.c_2.M(cursor, "cacheType");
                ArrayList arrayList = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    arrayList.add(new EventRecord(cursor.getInt(idIndex), cursor.getInt(appKeyIndex), cursor.getString(processNameIndex), cursor.getLong(msgidIndex), cursor.getLong(createdTsIndex), cursor.getLong(updatedTsIndex), cursor.getInt(priorityIndex), cursor.getInt(uriIndex), cursor.getLong(dataLengthIndex), cursor.getString(packTypeIndex), cursor.getString(eventIdsIndex), cursor.getBlob(dataIndex), cursor.getString(senderIndex), cursor.getInt(stateIndex), cursor.getInt(cacheTypeIndex)));
                }
                this.database.h();
                return arrayList;
            } finally {
                cursor.close();
                query.y();
            }
        } finally {
            this.database.f();
        }
    }

    // Drops low-priority rows that are older than maxAge or beyond the newest limit ones.
    @Override
    public final int deleteRange(long now, long maxAge, int limit) {
        this.database.b();
        // Values are bound before c(). The statement goes back through trimStatement.c() after
        // f(), even when execution throws.
        e_2 statement = this.trimStatement.a();
        // The cut-off of 50 is bound at positions 1, 4 and 5, so rows with priority above 50 are
        // never removed.
        long maxPriority = 50;
        statement.n(1, maxPriority);
        statement.n(2, now);
        statement.n(3, maxAge);
        statement.n(4, maxPriority);
        statement.n(5, maxPriority);
        // With now = 1000 and maxAge = 300, a priority-40 row created at 600 is removed, since 400
        // > 300. A limit of 0 keeps no row in the subquery, so every row with priority of 50 or
        // less is removed. A negative limit has no bound in SQLite, so only the age clause removes
        // rows.
        statement.n(6, limit);
        this.database.c();
        try {
            int executeUpdateDelete = statement.c.executeUpdateDelete();
            this.database.h();
            return executeUpdateDelete;
        } finally {
            this.database.f();
            this.trimStatement.c(statement);
        }
    }
}
