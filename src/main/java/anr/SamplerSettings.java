/*
 * Holds the block timeout and a lazily built dynamic config. Every path of the supplier returns
 * null, so readers fall back to their defaults.
 */
package anr;

import apm.core.ApmHub;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import plugin.PluginBase;

public final class SamplerSettings {
    /**
     * Minimum timeCost in ms for fillAndReport to report a sample.
     */
    public final int timeoutMs;
    public final Lazy dynamicConfig;

    public static final class Config {
        public int timeoutMs = 3000;
    }

    public SamplerSettings(Config config) {
        this.timeoutMs = config.timeoutMs;
        // Built on the first getValue call, which isAvailable makes.
        this.dynamicConfig = LazyKt.lazy(DynamicConfigSupplier.INSTANCE);
    }

    public static final class DynamicConfigSupplier implements Function0 {
        public static final DynamicConfigSupplier INSTANCE = new DynamicConfigSupplier();

        @Override
        public final Object invoke() {
            PluginBase plugin = ApmHub.getInstance().getPlugin(UiBlockMonitor.class);
            if (plugin != null) {
                plugin.getName();
            }
            // 没有动态配置，使用默认值
            return null;
        }
    }
}
