package app.stat;

import android.content.Context;

import func.Function0;

import runtime.BaseEvent;

import sg.bigo.sdk.stat.config.Config;

import storage.StatStorage;

/**
 * Builds the "stat_monitor" storage. It reads owner.config when invoked, so config must be set
 * first.
 */
public final class MonitorStorageFactory extends BaseEvent implements Function0 {

    public final MonitorDataCache owner;
    public final Context context;

    @Override
    public final Object invoke() {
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
