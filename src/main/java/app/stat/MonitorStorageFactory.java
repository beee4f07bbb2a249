/*
 * Builds the monitor StatStorage named "stat_monitor" from the owning cache's config and the
 * stored context; MonitorDataCache wraps it in a Lazy, so invoke runs once, on first use.
 */
package app.stat;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import sg.bigo.sdk.stat.config.Config;

import storage.StatStorage;

public final class MonitorStorageFactory implements Function0<StatStorage> {

    public final MonitorDataCache owner;
    public final Context context;

    @Override
    public final StatStorage invoke() {
        Config config = owner.config;
        Context context = this.context;
        return new StatStorage(context, config, "stat_monitor");
    }

    public MonitorStorageFactory(MonitorDataCache owner, Context context) {
        super();
        this.owner = owner;
        this.context = context;
    }
}
