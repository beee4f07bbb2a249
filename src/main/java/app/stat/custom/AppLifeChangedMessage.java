package app.stat.custom;

import kotlin.jvm.functions.Function0;

/**
 * Log text for an app life change. It reads the engine's four timestamps when invoke() runs, not
 * when the message is built.
 */
public final class AppLifeChangedMessage implements Function0<String> {
    public final StatEngine reporter;
    public final int state;
    public final boolean foreground;

    public AppLifeChangedMessage(StatEngine reporter, int state, boolean foreground) {
        this.reporter = reporter;
        this.state = state;
        this.foreground = foreground;
    }

    @Override
    public final String invoke() {
        return "AppLifeChanged, state:" + state + ", f:" + foreground
                + ", st:" + reporter.startTime
                + ", et:" + reporter.endTime
                + ", rt:" + reporter.loginTime
                + ", pt:" + reporter.pauseTime;
    }
}
