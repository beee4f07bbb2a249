/*
 * Builds a log line on demand saying the defer timer is exiting and whether its HandlerHolder
 * still holds a task.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

import app.session.HandlerHolder;

public final class DeferTimerExitLog implements Function0<String> {
    public final HandlerHolder deferTimer;

    public DeferTimerExitLog(HandlerHolder deferTimer) {
        this.deferTimer = deferTimer;
    }

    @Override
    public final String invoke() {
        return "DeferTimer exit now, has pending: " + (deferTimer.task != null);
    }
}
