package app.boot;

import app.stats.StatsInstaller;

/**
 * 冷启动插件
 *
 */
public final class AppBootPlugin extends BootMonitor {
    public AppBootPlugin() {
        super(createConfig());
    }

    private static DynamicConfig createConfig() {
        // The start timestamp comes from the last report time, and there is a single default route
        // rule.
        DynamicConfig.Builder builder = new DynamicConfig.Builder();
        builder.timestamp = StatsInstaller.lastReportTime;
        // A one-element route list, so lifecycle callbacks always evaluate exactly one rule.
        builder.items = s0.b_2.u0(new PageRoute[]{new PageRoute()});
        return new DynamicConfig(builder);
    }

    @Override
    public final String getName () {
        return "AppBootPlugin";
    }
}
