/*
 * Two static values shared across the guide code.
 */
package repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import download.VideoDownloadTask;
import okhttp3.MediaType;

/**
 * State shared by the guide page: the request body type of the list fetch and the running video
 * downloads by URL (touched from the UI thread and from download threads).
 */
public final class GuideConstants {

    /**
     * Built once when the class loads, and reused for every request body.
     */
    public static final MediaType mediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * A concurrent map, so UI and download threads can read and write it without locking.
     */
    public static final Map<String, VideoDownloadTask> downloadTasks = new ConcurrentHashMap<>();
}
