package app.session;

import runtime.ParamChecks;
import app.stat.custom.StatEngine;

/**
 * Pairs a non-null StatEngine with a mutable timestamp that starts at zero.
 */
public final class CommonEventReport {
    public final StatEngine engine;
    public long timestamp;

    public CommonEventReport(StatEngine statEngine) {
        ParamChecks.checkParameter("commonEventReport", statEngine);
        engine = statEngine;
    }
}
