/*
 * Builds a log line for an app lifecycle change only when invoked, pairing the given state and
 * foreground flag with the engine's four timestamps as they stand at invoke time, not construction
 * time.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

public final class AppLifeChangedMessage implements Function0<String> {
    public final StatEngine engine;
    public final int state;
    public final boolean foreground;

    public AppLifeChangedMessage(StatEngine engine, int state, boolean foreground) {
        this.engine = engine;
        this.state = state;
        this.foreground = foreground;
    }

    @Override
    public final String invoke() {
        return "AppLifeChanged, state:" + state + ", f:" + foreground
                + ", st:" + engine.startTime
                + ", et:" + engine.endTime
                + ", rt:" + engine.loginTime
                + ", pt:" + engine.pauseTime;
    }
}
