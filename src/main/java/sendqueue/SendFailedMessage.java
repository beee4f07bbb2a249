/*
 * Builds, only when invoked, the debug text for a failed send below MAX_PRIORITY, reading sender,
 * event, error and the queue's current refreshing flag from the owning SendFailedTask.
 */
package sendqueue;

import kotlin.jvm.functions.Function0;

public final class SendFailedMessage implements Function0<String> {
    @Override
    public final String invoke() {
        return owner.sender + " Send Failed: " +
                owner.event + " error: " + owner.error + ", cost: " + this.cost + "ms, refresh: " + owner.callback.queue.refreshing;
    }

    public final long cost;

    public final SendQueueCallback.SendFailedTask owner;

    public SendFailedMessage(SendQueueCallback.SendFailedTask sendFailedTask, long cost) {
        super();
        this.owner = sendFailedTask;
        this.cost = cost;
    }
}
