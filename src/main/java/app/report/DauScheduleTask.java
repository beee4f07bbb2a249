/*
 * Schedules GuideModule.task on the shared executor after delayMillis and stores the returned
 * Subscription in GuideModule.subscription, replacing the previous reference without cancelling
 * it.
 */
package app.report;

import app.guide.GuideModule;
import sg.bigo.core.task.AppExecutors;

public final class DauScheduleTask implements Runnable {
    public final long delayMillis;

    public DauScheduleTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
        GuideModule.subscription = AppExecutors.get().schedule(this.delayMillis, GuideModule.task);
    }
}
