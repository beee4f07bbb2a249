package app.boot;

import app.stats.StatsInstaller;
import kotlin.collections.ArraysKt;

/**
 * 冷启动插件
 *
 */
public final class AppBootPlugin extends BootMonitor {
    public AppBootPlugin() {
        super(createConfig());
    }

    private static BootConfig createConfig() {
        // The start timestamp is the process start time, and there is a single default route
        // rule.
        BootConfig.Builder builder = new BootConfig.Builder();
        builder.timestamp = StatsInstaller.processStartTime;
        // A one-element route list, so lifecycle callbacks always evaluate exactly one rule.
        builder.items = ArraysKt.asList(new PageRoute[]{new PageRoute()});
        return new BootConfig(builder);
    }

    @Override
    public final String getName () {
        return "AppBootPlugin";
    }
}
