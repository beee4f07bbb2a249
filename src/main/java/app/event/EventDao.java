package app.event;

import java.util.ArrayList;

/**
 * Storage operations for EventRecord. insert accepts any number of records, including none.
 */
public interface EventDao {
   int loadAll();

   void insert(EventRecord... records);

   int updateRange(long startTime, long endTime, int status);

   int update(EventRecord record);

   ArrayList queryAll();

   ArrayList query(int priority, int count, String sender);

   void save(EventRecord record);

   int count();
}
