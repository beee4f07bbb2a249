/*
 * Declares querying EventCache entries by app key, process and pack type, and removing and saving
 * them.
 */
package app.event;

import java.util.List;

public interface EventCacheRepository {
    List<EventCache> queryEvents(int appKey, String processName, String packType);

    int removeEvents(EventCache... caches);

    void saveEvents(EventCache... caches);
}
