/*
 * Runs a fallback upload: a new XlogUploadTask that copies every setting of the failed task except
 * its upload type, submitted to the async executor.
 */
package app.lorridex;

import app.async.AsyncExecutors;

public final class UploadRetryTask implements Runnable {

    public final XlogUploadTask.RetryUploadListener listener;
    public final int retryType;

    @Override
    public final void run() {
        XlogUploadTask.RetryUploadListener listener = this.listener;
        // Copying the outer listener lets the final result still reach the original caller.
        AsyncExecutors.executor.execute(new XlogUploadTask(
                listener.task.logId,
                this.retryType,
                listener.task.appId,
                listener.task.context,
                listener.task.logFileFilter,
                listener.task.extraLog,
                listener.task.appVersion,
                listener.task.userId,
                listener.task.listener,
                listener.task.cookieBytes));

    }

    public UploadRetryTask(XlogUploadTask.RetryUploadListener listener, int retryType) {
        this.listener = listener;
        this.retryType = retryType;
    }
}
