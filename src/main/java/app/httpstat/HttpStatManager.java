/*
 * Holds the request-tracking state shared by the interceptors: the per-thread current record,
 * pending records by stat type, and the suffix sets used to shorten or mask URLs. setForeground
 * passes app visibility on to HttpStatCollector and forces a flush when the app leaves the
 * foreground.
 */
package app.httpstat;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/** Stat manager. Tracks the http stat of the current request. */
public final class HttpStatManager implements StatSink
{

    /**
     * Per thread, because proceed runs the rest of an OkHttp chain on the calling thread; each
     * request's interceptors see only their own record.
     */
    public final ThreadLocal<HttpStatRecord> currentStat = new ThreadLocal<>();
    /**
     * Keyed by sanitized stat type; an entry lives from the start of a call until clearCurrent.
     */
    public final ConcurrentHashMap<String, HttpStatRecord> pendingStats = new ConcurrentHashMap<>();
    public final HashSet<String> truncateSuffixes = new HashSet<>(Collections.singletonList(".xml"));
    public final HashSet<String> stripLastSegmentSuffixes = new HashSet<>(Arrays.asList(new String[]{".mp4", ".m4v", ".jpg", ".gif", ".png", ".js", ".css"}));
    public final HashSet<String> maskedDomainSuffixes = new HashSet<>(Collections.singletonList(".media.example"));

    public static final void setForeground(boolean foreground)
    {
        HttpStatCollector collector = HttpStatCollector.CollectorHolder.instance;
        collector.foreground = foreground;
        // Going to the background with stats pending replaces any delayed flush with one posted
        // right away, and flushScheduled stays true until flushAll resets it.
        if (!foreground && collector.stats.size() > 0)
        {
            boolean scheduled = collector.flushScheduled;
            Runnable task = collector.flushTask;
            if (scheduled)
            {
                StatUtils.getHandler().removeCallbacks(task);
            }
            StatUtils.getHandler().post(task);
            collector.flushScheduled = true;
        }
    }

    /** Clear current stat. */
    public final void clearCurrent()
    {
        ThreadLocal<HttpStatRecord> threadLocal = this.currentStat;
        HttpStatRecord record = threadLocal.get();
        // Only a record with a stat type can have a pendingStats entry to remove.
        if (record != null && !TextUtils.isEmpty(record.statType))
        {
            this.pendingStats.remove(record.statType);
        }
        threadLocal.remove();
    }

    public static final class ManagerHolder
    {
        public static final HttpStatManager instance = new HttpStatManager();
    }


}
