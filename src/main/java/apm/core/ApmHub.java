/*
 * Process-wide APM singleton, created once by init and fetched afterwards through getInstance,
 * which throws until init has run. init publishes the hub and fills the plugin list. It then puts
 * a crash handler in front of the existing default handler and calls each plugin's prepare and
 * isAvailable in registration order. getPlugin searches that same list by type.
 */
package apm.core;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apm.listener.PluginEventListener;
import plugin.PluginBase;
import report.EventReporter;

/**
 * The APM hub: settings, the registered plugins, the last uncaught throwable and the event
 * reporter that hands plugin events to the listeners.
 */
public final class ApmHub {

    /**
     * Volatile, so other threads see the hub that init publishes without taking a lock.
     */
    public static volatile ApmHub instance;

    public final ApmConfig config;

    public final CrashInfo crashInfo = new CrashInfo();

    public final List<PluginBase> plugins = new CopyOnWriteArrayList<>();

    public final EventReporter reporter = new EventReporter();

    private ApmHub(ApmConfig config) {
        this.config = config;
    }

    public static ApmHub getInstance() {
        ApmHub hub = instance;
        if (hub == null) {
            throw new IllegalStateException("APM not initialize yet");
        }
        return hub;
    }

    /**
     * Registers every plugin first (plugins look each other up while installing), then the
     * listener and the crash holder, then installs the plugins one by one.
     */
    public static synchronized ApmHub init(Application app, ApmConfig config, List<? extends PluginBase> plugins,
                                           PluginEventListener listener) {
        // A second init returns the first hub unchanged, and its app, config, plugins and listener
        // are ignored.
        if (instance != null) {
            return instance;
        }
        ApmHub hub = new ApmHub(config);
        // Published before any plugin runs, so plugin code that calls getInstance during prepare
        // finds the hub instead of throwing.
        instance = hub;
        hub.plugins.addAll(plugins);
        if (listener != null) {
            hub.reporter.listeners.add(listener);
        }
        // The previous default handler is passed to the new CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(hub, Thread.getDefaultUncaughtExceptionHandler()));
        for (PluginBase plugin : hub.plugins) {
            plugin.prepare();
            plugin.isAvailable(app);
        }
        return hub;
    }

    /**
     * Returns the first registered plugin that is an instance of type, subclasses included, or
     * null when none matches.
     */
    public <T extends PluginBase> T getPlugin(Class<T> type) {
        for (PluginBase plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }
}
