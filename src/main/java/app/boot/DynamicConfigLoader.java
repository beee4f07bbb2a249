package app.boot;

import a1.h_2;

import apm.core.ApmHub;

import plugin.PluginBase;

import func.a_2;

public final class DynamicConfigLoader extends h_2 implements a_2 {

    public DynamicConfigLoader() {
    }

    @Override
    public final Object a() {
        ApmHub hub = ApmHub.Initializer.getInstance();
        PluginBase bootPlugin = ApmHub.Initializer.getInstance().getPlugin(AppBootPlugin.class);
        // The plugin lookup runs only when AppBootPlugin is registered with the hub; a() returns
        // null either way.
        if (bootPlugin != null) {
            bootPlugin.getName();
            hub.config.getClass();
        }
        return null;
    }


    public static final DynamicConfigLoader INSTANCE = new DynamicConfigLoader();

}
