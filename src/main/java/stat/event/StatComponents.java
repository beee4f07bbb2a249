package stat.event;

import android.content.Context;

import app.session.EventDispatcher;
import app.session.ScheduledTaskRunner;
import app.stat.custom.StatEngine;
import prefs.StatPrefs;
import sg.bigo.sdk.stat.config.Config;

/**
 * Holds the shared objects that the stat tasks read through their holder field.
 */
public final class StatComponents {

	public final Context context;
	public final Config config;
	public final EventDispatcher strategyManager;
	public final r0.d_2 basicStorage;
	public final ScheduledTaskRunner scheduler;
	public final StatEngine commonEventReport;
	public final DauScheduler dauScheduler;

	public StatComponents(Context context, Config config, ScheduledTaskRunner scheduler, EventDispatcher strategyManager, StatEngine commonEventReport) {
		a1.g.g("mConfig", config);
		a1.g.g("mScheduler", scheduler);
		a1.g.g("mStrategyManager", strategyManager);
		a1.g.g("mCommonEventReport", commonEventReport);
		this.context = context;
		this.config = config;
		this.scheduler = scheduler;
		this.strategyManager = strategyManager;
		this.commonEventReport = commonEventReport;
		// Builds the StatPrefs store named "stat_basic", which InstallCheckTask reads saved
		// version data from.
		final class StorageFactory extends a1.h_2 implements z0.a_2 {
			@Override
			public final Object a() {
				StatComponents components;
				return new StatPrefs(
						(components = StatComponents.this).context,
						components.config,
						"stat_basic");
			}
		}
		StorageFactory storageFactory = new StorageFactory();
		this.basicStorage = new r0.d_2<>(storageFactory);
		// Runs when DauScheduler decides a DAU report is due. It queues a PageReportTask on the
		// scheduler instead of reporting on the calling thread.
		final class StartupCallback extends a1.h_2 implements z0.a_2 {
			@Override
			public final Object a() {
				StatComponents components = StatComponents.this;
				components.getClass();
				final PageReportTask pageReportTask = new PageReportTask(components);
				components.scheduler.submit2(pageReportTask);
				return kotlin.Unit.INSTANCE;
			}
		}

		// Built last, after every field the callbacks read has been assigned.
		this.dauScheduler = new DauScheduler(strategyManager, scheduler, new StartupCallback());
	}
}
