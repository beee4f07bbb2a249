package app.lorridex;

import app.async.AsyncExecutors;

public final class UploadRetryTask implements Runnable {

    public final XlogUploadTask.RetryUploadListener owner;
    public final int retryType;

    @Override
    public final void run() {
        XlogUploadTask.RetryUploadListener retryUploadListener = this.owner;
        AsyncExecutors.executor.execute(new XlogUploadTask(
                retryUploadListener.task.logId,
                this.retryType,
                retryUploadListener.task.appId,
                retryUploadListener.task.context,
                retryUploadListener.task.logFileFilter,
                retryUploadListener.task.extraLog,
                retryUploadListener.task.appVersion,
                retryUploadListener.task.channel,
                retryUploadListener.task.listener,
                retryUploadListener.task.cookieBytes));

    }

    public UploadRetryTask(XlogUploadTask.RetryUploadListener retryUploadListener, int retryType) {
        this.owner = retryUploadListener;
        this.retryType = retryType;
    }
}
