package app.report;

import java.util.HashMap;

import a1.g;
import video.like.commonlib.stat.LikeBaseReporter;

public final class VideoLoadReporter extends LikeBaseReporter {

    public static final HashMap<String, r0.b_2<Long, Long>> loadTimes = new HashMap<>();
    public static long lastTime;
    public final String eventId;

    public static final void recordLoadEnd(String videoId) {

        g.f("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            long lastTime = System.currentTimeMillis();
            Object obj = loadTimes.get(videoId);
            g.c(obj);
            loadTimes.put(videoId, new r0.b_2<>(System.currentTimeMillis(), (lastTime - ((Number) ((r0.b_2) obj).b).longValue())));
        }
    }

    public VideoLoadReporter(int reportType) {
        super(reportType);
        eventId = "0115005";
    }

    public final void reportLoadDuration(String videoId) {

        g.f("videoId", videoId);
        if (loadTimes.get(videoId) != null) {
            Object obj = loadTimes.get(videoId);
            g.c(obj);
            with("load_dur", ((Number) ((r0.b_2) obj).c).longValue());
        }
    }

    @Override
    public final String getEventId() {
        return eventId;
    }
}
