package download;

/**
 * A download that runs on an executor thread.
 */
public abstract class BaseDownloadTask implements Runnable {
}
