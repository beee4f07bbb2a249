/*
 * Builds a log line only when invoked, counting the caches found for the send task's packer type
 * and the common events they merge into. Both sizes are read at invoke time, not when the message
 * is constructed.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

import java.util.HashMap;
import java.util.List;

public final class CacheMergeMessage implements Function0<String> {
    public final EventSendTask task;
    public final List caches;
    public final HashMap commonEvents;

    public CacheMergeMessage(EventSendTask task, List caches, HashMap commonEvents) {
        this.task = task;
        this.caches = caches;
        this.commonEvents = commonEvents;
    }

    @Override
    public final String invoke() {
        return "Found " + caches.size() + " " + task.packer.getType()
                + " Caches to create CustomEvents and merge to "
                + commonEvents.size() + " CommonEvents";
    }
}
