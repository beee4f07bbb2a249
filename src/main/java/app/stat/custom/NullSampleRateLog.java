package app.stat.custom;

import func.Producer;
import runtime.BaseEvent;

public final class NullSampleRateLog extends BaseEvent implements Producer {

    /**
     * A shared instance, since the message carries no per-call data.
     */
    public static final NullSampleRateLog instance = new NullSampleRateLog();

    @Override
    public final Object invoke() {
        return "Cannot parse null SampleRate Config";
    }
}
