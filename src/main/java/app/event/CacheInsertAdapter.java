package app.event;

import o.b_2;
import o.h_2;
import s.e_2;

public final class CacheInsertAdapter extends b_2 {
    public CacheInsertAdapter(h_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        // nullif(?, 0) turns a pid of 0 into NULL for the id column; any other pid is inserted as
        // given. On a constraint conflict, OR ABORT fails the statement instead of replacing the
        // row.
        return "INSERT OR ABORT INTO `data_cache` (`id`,`appKey`,`processName`,`msgid`,`createdTs`,`updatedTs`,`priority`,`uri`,`dataLength`,`packType`,`eventIds`,`data`,`sender`,`state`,`cacheType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void d(e_2 statement, Object value) {
        EventRecord eventRecord = (EventRecord) value;
        // Positions 1 to 15 follow the column list in b(). The field names differ from the
        // columns: pid goes to id, uid to appKey, timestamp to msgid, sequence to createdTs,
        // sortSequence to updatedTs, eventType to uri, duration to dataLength, retryCount to state
        // and status to cacheType.
        statement.n(1, eventRecord.pid);
        statement.n(2, eventRecord.uid);
        if (eventRecord.processName == null) {
            statement.u(3);
        } else {
            statement.w(3, eventRecord.processName);
        }
        statement.n(4, eventRecord.timestamp);
        statement.n(5, eventRecord.sequence);
        statement.n(6, eventRecord.sortSequence);
        statement.n(7, eventRecord.priority);
        statement.n(8, eventRecord.eventType);
        statement.n(9, eventRecord.duration);
        if (eventRecord.packType == null) {
            statement.u(10);
        } else {
            statement.w(10, eventRecord.packType);
        }
        if (eventRecord.eventIds == null) {
            statement.u(11);
        } else {
            statement.w(11, eventRecord.eventIds);
        }
        if (eventRecord.data == null) {
            statement.u(12);
        } else {
            statement.f(12, eventRecord.data);
        }
        if (eventRecord.sender == null) {
            statement.u(13);
        } else {
            statement.w(13, eventRecord.sender);
        }
        statement.n(14, eventRecord.retryCount);
        statement.n(15, eventRecord.status);
    }
}
