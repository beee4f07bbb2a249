package app.stat.custom;

import kotlin.jvm.functions.Function0;

import android.util.Log;

import app.device2.AppHelper;
import kotlin.Unit;
import kotlin.Pair;
import logging.LogPrinter;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AppLifeTimeReporter implements Function0<Unit> {
    public final StatEngine reporter;

    public AppLifeTimeReporter(StatEngine reporter) {
        this.reporter = reporter;
    }

    @Override
    public final Unit invoke() {
        // Only the UI process reports life time. Other processes leave the timestamps untouched.
        if (reporter.config.isUIProcess()) {
            long startTime = reporter.startTime;
            // A start time of 0 or less falls back to the login time.
            if (startTime <= 0) {
                startTime = reporter.loginTime;
            }
            long now = System.currentTimeMillis();
            long endTime = reporter.endTime;
            double sinceEnd;
            // the recorded end time is used only if it lies 15 to 45 seconds back
            if (endTime >= now || endTime - startTime <= 0
                    || !((sinceEnd = now - endTime) > 15000.0d) || !(sinceEnd < 45000.0d)) {
                // Now also replaces an end time that is in the future or not after the start. For
                // example, an end 20 s ago is kept, but one 60 s ago is replaced.
                endTime = System.currentTimeMillis();
            }

            long cacheLifeTime = endTime - startTime;
            // Time from login to pause. staytime2 is this value plus 30000 ms.
            long min = reporter.pauseTime - reporter.loginTime;
            // creates the store if it does not exist yet
            reporter.getStore();
            long loginTime = reporter.loginTime;
            Pair[] pairs = new Pair[4];
            pairs[0] = new Pair<>("app_staytime1", String.valueOf(min));
            pairs[1] = new Pair<>("app_staytime2", String.valueOf(30000L + min));
            pairs[2] = new Pair<>("app_life_time", String.valueOf(cacheLifeTime));
            pairs[3] = new Pair<>("login_timestamp", String.valueOf(loginTime));
            Map map = new LinkedHashMap<>(MapsKt.mapCapacity(4));
            for (int i = 0; i < 4; i++) {
                Pair pair = pairs[i];
                map.put(pair.getFirst(), pair.getSecond());
            }
            // Mask 56 keeps flow type 100 and clears immediate and the callback.
            StatEngine.reportWithDefaults(reporter, "010103001", CollectionsKt.listOf(map), 100, false, null, 56);
            if (AppHelper.logLevel <= Log.INFO) {
                LogPrinter logger = AppHelper.statLogger;
                String message = "Report LifeTime: " + cacheLifeTime + ", last interval: " + min;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
            // All four times are cleared, so the next report falls back to a fresh login time if
            // no start is recorded.
            reporter.startTime = 0L;
            reporter.endTime = 0L;
            reporter.loginTime = 0L;
            reporter.pauseTime = 0L;
        }
        return Unit.INSTANCE;
    }
}
