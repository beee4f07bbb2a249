/*
 * Declares the storage operations for queued EventRecord objects: loading, inserting, updating,
 * deleting, counting and filtered querying.
 */
package app.event;

import java.util.List;

public interface EventDao {
   List<EventRecord> loadAll();

   void insert(EventRecord... records);

   int deleteRange(long now, long maxAge, int limit);

   int delete(EventRecord record);

   int countAll();

   List<EventRecord> query(int appKey, int minPriority, String processName);

   void update(EventRecord record);

   int size();
}
