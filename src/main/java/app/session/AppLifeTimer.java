/*
 * The constructor hands the engine to ParamChecks under the name commonEventReport before storing
 * it; timestamp stays 0 until a caller sets it.
 */
package app.session;

import runtime.ParamChecks;
import app.stat.custom.StatEngine;

/**
 * Pairs a non-null StatEngine with a mutable timestamp that starts at zero: the elapsedRealtime
 * at which the app came to the foreground, kept for the app life-time report.
 */
public final class AppLifeTimer {
    public final StatEngine engine;
    public long timestamp;

    public AppLifeTimer(StatEngine statEngine) {
        ParamChecks.checkParameter("commonEventReport", statEngine);
        engine = statEngine;
    }
}
