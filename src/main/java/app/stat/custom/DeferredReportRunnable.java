package app.stat.custom;

public final class DeferredReportRunnable implements Runnable {
    public final EventReportTask task;

    public DeferredReportRunnable(EventReportTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Only the priority and packer are passed on; the task's event maps are not.
        StatEngine.enqueueEvent(task.engine, task.priority, task.packer);
    }
}
