/*
 * Formats, when invoked, a log line for a failed sample-rate JSON parse, including the exception's
 * toString and the input text that failed.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

public final class SampleRateParseError implements Function0<String> {
    public final Exception error;
    public final String input;

    public SampleRateParseError(Exception error, String input) {
        this.error = error;
        this.input = input;
    }

    @Override
    public final String invoke() {
        return "Parse SampleRate Config json error:" + error + ", input: " + input;
    }
}
