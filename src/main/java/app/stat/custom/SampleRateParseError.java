package app.stat.custom;

import func.Producer;
import runtime.BaseEvent;

/**
 * Log text for a sample-rate config that failed JSON parsing. It shows the exception and the raw
 * input.
 */
public final class SampleRateParseError extends BaseEvent implements Producer {
    public final Exception error;
    public final String input;

    public SampleRateParseError(Exception error, String input) {
        this.error = error;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        return "Parse SampleRate Config json error:" + error + ", input: " + input;
    }
}
