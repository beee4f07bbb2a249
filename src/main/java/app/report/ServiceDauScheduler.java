package app.report;

import app.util.ThreadUtils;
import app.guide.GuideModule;
import app.lifecycle.impl.Playback;
import app.log.GlobalLogger;
import app.log.LogFacade;
import app.task.IndexedRunnable;
import y1.q_2;

public final class ServiceDauScheduler implements Playback {

    @Override
    public void resume() {

        q_2 task = GuideModule.subscription;
        String name = Thread.currentThread().getName();
        LogFacade.info("ServiceDauScheduler", "stopTask: " + task + ", thread: " + name);
        GuideModule.reportWpShown();

        q_2 subscription = GuideModule.subscription;
        if (subscription != null && !subscription.a()) {
            subscription.b();
        }

        GuideModule.subscription = null;
    }

    @Override
    public void start() {

        boolean shown = GuideModule.wpShowed;
        q_2 task = GuideModule.subscription;
        GlobalLogger.debug("ServiceDauScheduler", "wpShowed: " + shown + " -> true, subscription:" + (task != null ? Boolean.valueOf(task.a()) : null));
        GuideModule.wpShowed = true;
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }

    @Override
    public void stop() {

        q_2 subscription = GuideModule.subscription;
        Boolean status = subscription != null ? Boolean.valueOf(subscription.a()) : null;
        String name = Thread.currentThread().getName();
        LogFacade.info("ServiceDauScheduler", "tryReportServiceDau: " + subscription + ", " + status + ", thread: " + name);
        q_2 task = GuideModule.subscription;
        if (task != null && !task.a()) {
            task.b();
        }
        LogFacade.info("ServiceDauScheduler", "startTimedTask start, 0");
        ThreadUtils.post(new DauScheduleTask(0L));
        LogFacade.info("ServiceDauScheduler", "tryReportServiceDau new: " + GuideModule.subscription);
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }

    @Override
    public void pause() {
        ThreadUtils.postDelayed(new IndexedRunnable(3), 3000L);
    }
}
