package app.log;

/**
 * A pooled log entry waiting in the xlog queue.
 */
public final class LogEvent {

    public static final SyncPool<LogEvent> POOL = new SyncPool<>();

    public int level;
    public String tag;
    public String message;

    /**
     * The fields are not cleared; enqueue overwrites all three when the event is reused.
     */
    public final void recycle() {
        POOL.release(this);
    }
}
