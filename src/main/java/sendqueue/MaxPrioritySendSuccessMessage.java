/*
 * Builds, only when invoked, the info text for a successful send of an event at or above
 * MAX_PRIORITY, reading sender, event and the queue's current refreshing flag from the owning
 * SendSuccessTask.
 */
package sendqueue;

import kotlin.jvm.functions.Function0;

public final class MaxPrioritySendSuccessMessage implements Function0<String> {
    @Override
    public final String invoke() {
        SendQueueCallback.SendSuccessTask sendSuccessTask = this.owner;
        return sendSuccessTask.sender + " Send Success: MAX_P " + sendSuccessTask.event + ", cost: " + this.cost + "ms, refresh: " + sendSuccessTask.callback.queue.refreshing;
    }

    public final long cost;

    public final SendQueueCallback.SendSuccessTask owner;

    public MaxPrioritySendSuccessMessage(SendQueueCallback.SendSuccessTask sendSuccessTask, long cost) {
        super();
        this.owner = sendSuccessTask;
        this.cost = cost;
    }

}
