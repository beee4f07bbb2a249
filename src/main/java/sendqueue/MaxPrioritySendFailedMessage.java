/*
 * Builds, only when invoked, the warning text for a failed send of an event at or above
 * MAX_PRIORITY, reading sender, event, error and the queue's current refreshing flag from the
 * owning SendFailedTask.
 */
package sendqueue;

import kotlin.jvm.functions.Function0;

public final class MaxPrioritySendFailedMessage implements Function0<String> {
    @Override
    public final String invoke() {
        return owner.sender + " Send Failed: " + "MAX_P " +
                owner.event + " error: " + owner.error + ", cost: " + this.cost + "ms, refresh: " + owner.callback.queue.refreshing;
    }

    public final long cost;

    public final SendQueueCallback.SendFailedTask owner;

    public MaxPrioritySendFailedMessage(SendQueueCallback.SendFailedTask sendFailedTask, long cost) {
        super();
        this.owner = sendFailedTask;
        this.cost = cost;
    }
}
