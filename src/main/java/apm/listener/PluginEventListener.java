/*
 * Subclasses override onEvent, which receives the reporting plugin together with its StartupTask
 * event.
 */
package apm.listener;

import plugin.PluginBase;
import plugin.StartupTask;

/**
 * Receives every event a plugin reports through the hub.
 */
public abstract class PluginEventListener {

    public abstract void onEvent(PluginBase plugin, StartupTask event);
}
