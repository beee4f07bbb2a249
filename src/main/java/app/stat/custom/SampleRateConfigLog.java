package app.stat.custom;

import func.Producer;
import runtime.BaseEvent;

/**
 * Log text carrying the raw sample-rate config string being set.
 */
public final class SampleRateConfigLog extends BaseEvent implements Producer {
    public final String config;

    public SampleRateConfigLog(String config) {
        this.config = config;
    }

    @Override
    public final Object invoke() {
        return "Set SampleRate Config: " + config;
    }
}
