/*
 * Keeps per-video load timing in a process-wide map and attaches the recorded duration to a stat
 * event with a fixed event id. Each map value pairs the last timestamp with the last measured
 * duration.
 */
package app.report;

import runtime.ParamChecks;
import java.util.HashMap;

import kotlin.Pair;

import video.like.commonlib.stat.LikeBaseReporter;

public final class VideoLoadReporter extends LikeBaseReporter {

    public static final HashMap<String, Pair<Long, Long>> loadTimes = new HashMap<>();
    public static long lastTime;
    public final String eventId;

    /**
     * Only updates a video already in the map: the new pair holds the current time and now minus
     * the stored first value. For example, a stored 1000 and a now of 1450 give a duration of 450.
     */
    public static final void recordLoadEnd(String videoId) {

        ParamChecks.checkNotNullParameter("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            long now = System.currentTimeMillis();
            Pair<Long, Long> times = loadTimes.get(videoId);
            ParamChecks.checkNotNull(times);
            loadTimes.put(videoId, new Pair<>(System.currentTimeMillis(), (now - times.getFirst().longValue())));
        }
    }

    public VideoLoadReporter(int reportType) {
        super(reportType);
        eventId = "0115005";
    }

    /**
     * Adds load_dur from the pair's second value and does nothing for unknown ids; it does not
     * call report().
     */
    public final void reportLoadDuration(String videoId) {

        ParamChecks.checkNotNullParameter("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            Pair<Long, Long> times = loadTimes.get(videoId);
            ParamChecks.checkNotNull(times);
            with("load_dur", times.getSecond().longValue());
        }
    }

    @Override
    public final String getEventId() {
        return eventId;
    }
}
