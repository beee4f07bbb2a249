/*
 * Callable that reads the stored upload tasks while holding the manager's monitor, so the read
 * cannot interleave with the locked record inserts, updates or removals.
 */
package app.upload;

import java.util.concurrent.Callable;

public final class LoadPendingCallable implements Callable {

    public final UploadRecordManager manager;

    public LoadPendingCallable(UploadRecordManager manager) {
        this.manager = manager;
    }

    @Override
    public Object call() throws Exception {
        UploadRecordManager mgr = this.manager;
        synchronized (mgr) {
            return mgr.getDbManager().queryUploadTasks();
        }
    }
}
