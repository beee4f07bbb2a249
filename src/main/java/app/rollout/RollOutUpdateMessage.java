/*
 * Lazily builds a log line comparing the old config's step and configs with the new ones, only
 * when invoked. For example, old step 1 and new step 2 give "step:1 --> 2".
 */
package app.rollout;

import kotlin.jvm.functions.Function0;

import android.util.SparseArray;

public final class RollOutUpdateMessage implements Function0<String> {
    public final RollOutConfig config;
    public final int step;
    public final SparseArray configs;
    @Override
    public final String invoke() {
        return "Update RollOut Config, step:" + this.config.step + " --> " + this.step + ", configs: " + this.config.configs + " --> " + this.configs;
    }
    public RollOutUpdateMessage(RollOutConfig config, int step, SparseArray configs) {
        this.config = config;
        this.step = step;
        this.configs = configs;
    }
}
