package app.rollout;

import app.lang.BaseEvent;

import android.util.SparseArray;

import func.MessageSupplier;

public final class RollOutUpdateMessage extends BaseEvent implements MessageSupplier {
    public final RollOutConfig config;
    public final int step;
    public final SparseArray configs;
    @Override
    public final Object getMessage() {
        // Built only when the message is read; config must be non-null then, and it shows old
        // versus new step and configs.
        return "Update RollOut Config, step:" + this.config.step + " --> " + this.step + ", configs: " + this.config.configs + " --> " + this.configs;
    }
    public RollOutUpdateMessage(RollOutConfig config, int step, SparseArray configs) {
        this.config = config;
        this.step = step;
        this.configs = configs;
    }
}
