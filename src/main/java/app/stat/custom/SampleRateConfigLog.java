/*
 * Produces, when invoked, a log line echoing the raw sample-rate config string that was set.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

public final class SampleRateConfigLog implements Function0<String> {
    public final String config;

    public SampleRateConfigLog(String config) {
        this.config = config;
    }

    @Override
    public final String invoke() {
        return "Set SampleRate Config: " + config;
    }
}
