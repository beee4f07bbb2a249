package app.stat.custom;

import func.Producer;
import runtime.BaseEvent;

import java.util.Map;

/**
 * Log text for an extras update, printing the map and the append flag.
 */
public final class ExtraSetLog extends BaseEvent implements Producer {
    public final Map extras;
    public final boolean append;

    public ExtraSetLog(Map extras, boolean append) {
        this.extras = extras;
        this.append = append;
    }

    @Override
    public final Object invoke() {
        return "Set Extra: " + this.extras + ", append: " + this.append;
    }
}
