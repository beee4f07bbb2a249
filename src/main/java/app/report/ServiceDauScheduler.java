/*
 * Reacts to playback lifecycle callbacks by managing the shared Subscription in GuideModule. stop
 * cancels any live subscription and posts a DauScheduleTask with zero delay to create a new one.
 * resume reports the shown state, then cancels and clears the subscription, while start only marks
 * wpShowed. start, stop and pause each also post IndexedRunnable(3) after three seconds.
 */
package app.report;

import app.util.ThreadUtils;
import app.guide.GuideModule;
import app.lifecycle.impl.Playback;
import app.log.GlobalLogger;
import app.log.LogFacade;
import app.task.IndexedRunnable;
import rx.Subscription;

public final class ServiceDauScheduler implements Playback {

    @Override
    public void resume() {

        Subscription task = GuideModule.subscription;
        String name = Thread.currentThread().getName();
        LogFacade.info("ServiceDauScheduler", "stopTask: " + task + ", thread: " + name);
        GuideModule.reportWpShown();

        Subscription subscription = GuideModule.subscription;
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        // Clearing the field after unsubscribing leaves null as the marker that no task is pending
        // for the log lines and null checks.
        GuideModule.subscription = null;
    }

    @Override
    public void start() {

        boolean shown = GuideModule.wpShowed;
        Subscription task = GuideModule.subscription;
        GlobalLogger.debug("ServiceDauScheduler", "wpShowed: " + shown + " -> true, subscription:" + (task != null ? Boolean.valueOf(task.isUnsubscribed()) : null));
        // wpShowed is set unconditionally; the log line above records its previous value.
        GuideModule.wpShowed = true;
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }

    @Override
    public void stop() {

        Subscription subscription = GuideModule.subscription;
        Boolean status = subscription != null ? Boolean.valueOf(subscription.isUnsubscribed()) : null;
        String name = Thread.currentThread().getName();
        LogFacade.info("ServiceDauScheduler", "tryReportServiceDau: " + subscription + ", " + status + ", thread: " + name);
        Subscription task = GuideModule.subscription;
        if (task != null && !task.isUnsubscribed()) {
            task.unsubscribe();
        }
        LogFacade.info("ServiceDauScheduler", "startTimedTask start, 0");
        // The old task is cancelled first so that only the subscription created by DauScheduleTask
        // stays live; the replacement is stored when the posted task runs.
        ThreadUtils.post(new DauScheduleTask(0L));
        LogFacade.info("ServiceDauScheduler", "tryReportServiceDau new: " + GuideModule.subscription);
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }

    @Override
    public void pause() {
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }
}
