/*
 * Holds the shared pieces of the stat client and builds two derived ones: lazily created storage
 * named stat_basic, and a DauScheduler whose report callback submits a PageReportTask to the
 * scheduler. The tasks in this package take this holder and read its fields.
 */
package stat.event;

import runtime.ParamChecks;
import android.content.Context;

import app.session.EventDispatcher;
import app.session.ScheduledTaskRunner;
import app.stat.custom.StatEngine;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import storage.StatStorage;
import sg.bigo.sdk.stat.config.Config;

public final class StatComponents {

	public final Context context;
	public final Config config;
	public final EventDispatcher dispatcher;
	/**
	 * Created on the first getValue() through LazyKt.lazy, which synchronises by default so
	 * concurrent callers get the same instance.
	 */
	public final Lazy<StatStorage> basicStorage;
	public final ScheduledTaskRunner scheduler;
	public final StatEngine engine;
	public final DauScheduler dauScheduler;

	public StatComponents(Context context, Config config, ScheduledTaskRunner scheduler, EventDispatcher dispatcher, StatEngine engine) {
		ParamChecks.checkNotNullParameter("mConfig", config);
		ParamChecks.checkNotNullParameter("mScheduler", scheduler);
		ParamChecks.checkNotNullParameter("mStrategyManager", dispatcher);
		ParamChecks.checkNotNullParameter("mCommonEventReport", engine);
		this.context = context;
		this.config = config;
		this.scheduler = scheduler;
		this.dispatcher = dispatcher;
		this.engine = engine;
		// Builds the StatStorage store named "stat_basic", which InstallCheckTask reads saved
		// version data from.
		final class StorageFactory implements Function0<StatStorage> {
			@Override
			public final StatStorage invoke() {
				StatComponents components;
				return new StatStorage(
						(components = StatComponents.this).context,
						components.config,
						"stat_basic");
			}
		}
		StorageFactory storageFactory = new StorageFactory();
		this.basicStorage = LazyKt.lazy(storageFactory);
		// Runs from the DAU check; it submits the page and DAU report to the scheduler instead of
		// sending it on the calling thread.
		final class DauReportCallback implements Function0<Unit> {
			@Override
			public final Unit invoke() {
				StatComponents components = StatComponents.this;
				components.getClass();
				final PageReportTask pageReportTask = new PageReportTask(components);
				components.scheduler.submit(pageReportTask);
				return Unit.INSTANCE;
			}
		}

		// The scheduler is only built here; nothing in this constructor calls start().
		this.dauScheduler = new DauScheduler(dispatcher, scheduler, new DauReportCallback());
	}
}
