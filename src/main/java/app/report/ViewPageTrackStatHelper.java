/*
 * Records the sequence of pages a user views and how many seconds each one stayed in front. All
 * state is static and shared, so every caller of markPage adds to the same trail. Each time the
 * page changes, the page being left is appended as "seconds_page". Entries are joined with "|",
 * giving for example "30_home|15_video". The helper also serves as the reporter for event 0101004,
 * and its reporter name can be replaced at runtime.
 */
package app.report;

import android.text.TextUtils;

import app.log.GlobalLogger;
import video.like.commonlib.stat.LikeBaseReporter;

public final class ViewPageTrackStatHelper extends LikeBaseReporter {
    public static final String TAG = "ViewPageTrackStatHelper";
    public static final ViewPageTrackStatHelper instance = new ViewPageTrackStatHelper();
    public static long firstMarkTime = 0;
    public static long lastMarkTime = 0;
    public static byte flags = 0;
    public static final String eventId = "0101004";
    public static String currentPage = "";
    public static String reporterName = "ViewPageTrackStatHelper";
    public static final StringBuilder pageTrail = new StringBuilder();

    /**
     * Marking the page already current does nothing. Example: marking home at t=100 s, video at
     * 130 s and me at 145 s produces "30_home|15_video". The current page "me" is appended only
     * when the next page is marked.
     */
    public static void markPage(String page) {
        if (TextUtils.equals(currentPage, page)) {
            GlobalLogger.debug(TAG, "markViewPage same page ".concat(page));
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (!TextUtils.isEmpty(currentPage)) {
            if (!TextUtils.isEmpty(pageTrail)) {
                pageTrail.append("|");
            }
            pageTrail.append(now - lastMarkTime);
            pageTrail.append("_");
            pageTrail.append(currentPage);
        }
        currentPage = page;
        lastMarkTime = now;
        // The trail is still empty only while no page has yet been left. firstMarkTime therefore
        // holds the time of the first mark.
        if (pageTrail.length() == 0) {
            firstMarkTime = System.currentTimeMillis() / 1000L;
        }
        GlobalLogger.debug(TAG, "markViewPage " + pageTrail);
    }

    @Override // video.like.commonlib.stat.LikeBaseReporter
    public final String getEventId() {
        return eventId;
    }

    @Override // video.like.commonlib.stat.LikeBaseReporter
    public final String getReporterName() {
        return reporterName;
    }

    @Override // video.like.commonlib.stat.LikeBaseReporter
    public final void setReporterName(String reporterName) {
        ViewPageTrackStatHelper.reporterName = reporterName;
    }
}
