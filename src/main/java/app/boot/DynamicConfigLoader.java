package app.boot;

import apm.core.ApmHub;

import plugin.PluginBase;

import kotlin.jvm.functions.Function0;

public final class DynamicConfigLoader implements Function0 {

    public DynamicConfigLoader() {
    }

    @Override
    public final Object invoke() {
        ApmHub hub = ApmHub.getInstance();
        PluginBase bootPlugin = ApmHub.getInstance().getPlugin(AppBootPlugin.class);
        // The plugin lookup runs only when AppBootPlugin is registered with the hub; invoke() returns
        // null either way.
        if (bootPlugin != null) {
            bootPlugin.getName();
            hub.config.getClass();
        }
        return null;
    }


    public static final DynamicConfigLoader INSTANCE = new DynamicConfigLoader();

}
