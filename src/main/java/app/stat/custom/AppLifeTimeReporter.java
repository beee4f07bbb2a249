/*
 * Reports, in the UI process only, how long the app lived and how long it stayed from login to
 * pause, then zeroes the engine's four lifecycle timestamps. It reads startTime, endTime,
 * loginTime and pauseTime from the shared StatEngine, packs them into one map and sends it as
 * event 010103001 through StatEngine.reportWithDefaults. Because the timestamps are reset
 * afterwards, a second run reports only what was recorded in between.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

import android.util.Log;

import app.device2.AppHelper;
import kotlin.Unit;
import sg.bigo.sdk.stat.StatClient;
import kotlin.Pair;
import logging.LogPrinter;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AppLifeTimeReporter implements Function0<Unit> {
    public final StatEngine engine;

    public AppLifeTimeReporter(StatEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Unit invoke() {
        if (engine.config.isUIProcess()) {
            long startTime = engine.startTime;
            // A value of zero or less means unset, so loginTime stands in.
            if (startTime <= 0) {
                startTime = engine.loginTime;
            }
            long now = System.currentTimeMillis();
            long endTime = engine.endTime;
            double sinceEnd;
            // the recorded end time is used only if it lies 15 to 45 seconds back
            if (endTime >= now || endTime - startTime <= 0
                    || !((sinceEnd = now - endTime) > 15000.0d) || !(sinceEnd < 45000.0d)) {
                // Worked case: with now 200000, an end of 180000 is 20 s back and is kept, while
                // an end of 150000 is 50 s back and is replaced by the current time.
                endTime = System.currentTimeMillis();
            }

            long lifeTime = endTime - startTime;
            // This runs from login to pause: pause 160000 minus login 100000 gives 60000, which
            // app_staytime2 raises by 30000 to 90000.
            long lastInterval = engine.pauseTime - engine.loginTime;
            // creates the store if it does not exist yet
            engine.getStore();
            long loginTime = engine.loginTime;
            Pair[] pairs = new Pair[4];
            pairs[0] = new Pair<>("app_staytime1", String.valueOf(lastInterval));
            pairs[1] = new Pair<>("app_staytime2", String.valueOf(30000L + lastInterval));
            pairs[2] = new Pair<>("app_life_time", String.valueOf(lifeTime));
            pairs[3] = new Pair<>("login_timestamp", String.valueOf(loginTime));
            Map map = new LinkedHashMap<>(MapsKt.mapCapacity(4));
            for (int i = 0; i < 4; i++) {
                Pair pair = pairs[i];
                map.put(pair.getFirst(), pair.getSecond());
            }
            // Mask 56 keeps priority MAX_PRIORITY and clears immediate and the callback.
            StatEngine.reportWithDefaults(engine, "010103001", CollectionsKt.listOf(map), StatClient.MAX_PRIORITY, false, null, 56);
            // statLogger is used when set, otherwise Logcat with tag StatClient.
            if (AppHelper.logLevel <= Log.INFO) {
                LogPrinter logger = AppHelper.statLogger;
                String message = "Report LifeTime: " + lifeTime + ", last interval: " + lastInterval;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
            engine.startTime = 0L;
            engine.endTime = 0L;
            engine.loginTime = 0L;
            engine.pauseTime = 0L;
        }
        return Unit.INSTANCE;
    }
}
