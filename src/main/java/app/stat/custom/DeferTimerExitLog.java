package app.stat.custom;

import app.session.HandlerHolder;
import func.Producer;
import runtime.BaseEvent;

/**
 * Log text on defer timer exit, showing whether a task was still pending.
 */
public final class DeferTimerExitLog extends BaseEvent implements Producer {
    public final HandlerHolder deferTimer;

    public DeferTimerExitLog(HandlerHolder deferTimer) {
        this.deferTimer = deferTimer;
    }

    @Override
    public final Object invoke() {
        return "DeferTimer exit now, has pending: " + (deferTimer.task != null);
    }
}
