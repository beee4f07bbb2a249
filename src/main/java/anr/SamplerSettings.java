package anr;

import apm.core.ApmHub;
import plugin.PluginBase;

public final class SamplerSettings {
    public final int timeoutMs;
    /**
     * Its supplier always yields null, so isAvailable sees no config and leaves detection on.
     */
    public final r0.d_2 dynamicConfig;

    public static final class Config2 {
        /**
         * Minimum block length, in ms, that fillAndReport will report.
         */
        public int timeoutMs = 3000;
    }

    public SamplerSettings(Config2 config) {
        this.timeoutMs = config.timeoutMs;
        this.dynamicConfig = new r0.d_2<>(DynamicConfigSupplier.INSTANCE);
    }

    public static final class DynamicConfigSupplier extends a1.h_2 implements z0.a_2 {
        public static final DynamicConfigSupplier INSTANCE = new DynamicConfigSupplier();

        @Override
        public final Object a() {
            PluginBase plugin = ApmHub.Companion.getInstance().getPlugin(UiBlockMonitor.class);
            if (plugin != null) {
                plugin.getName();
            }
            // 没有动态配置，使用默认值
            return null;
        }
    }
}
