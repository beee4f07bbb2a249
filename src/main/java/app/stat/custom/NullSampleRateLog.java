/*
 * Supplies a fixed message for a null sample-rate config; one shared static instance serves every
 * call.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

public final class NullSampleRateLog implements Function0<String> {

    public static final NullSampleRateLog instance = new NullSampleRateLog();

    @Override
    public final String invoke() {
        return "Cannot parse null SampleRate Config";
    }
}
