package app.report;

import runtime.ParamChecks;
import java.util.HashMap;

import kotlin.Pair;

import video.like.commonlib.stat.LikeBaseReporter;

public final class VideoLoadReporter extends LikeBaseReporter {

    public static final HashMap<String, Pair<Long, Long>> loadTimes = new HashMap<>();
    public static long lastTime;
    public final String eventId;

    public static final void recordLoadEnd(String videoId) {

        ParamChecks.checkNotNullParameter("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            long lastTime = System.currentTimeMillis();
            Object obj = loadTimes.get(videoId);
            ParamChecks.checkNotNull(obj);
            loadTimes.put(videoId, new Pair<>(System.currentTimeMillis(), (lastTime - ((Number) ((Pair) obj).getFirst()).longValue())));
        }
    }

    public VideoLoadReporter(int reportType) {
        super(reportType);
        eventId = "0115005";
    }

    public final void reportLoadDuration(String videoId) {

        ParamChecks.checkNotNullParameter("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            Object obj = loadTimes.get(videoId);
            ParamChecks.checkNotNull(obj);
            with("load_dur", ((Number) ((Pair) obj).getSecond()).longValue());
        }
    }

    @Override
    public final String getEventId() {
        return eventId;
    }
}
