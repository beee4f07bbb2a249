package app.event;

import java.util.ArrayList;

/**
 * The methods take EventCache varargs, so one call can carry any number of caches, including none.
 */
public interface EventCacheRepository {
    ArrayList queryEvents(int key, String first, String second);

    int removeEvents(EventCache... caches);

    void saveEvents(EventCache... caches);
}
