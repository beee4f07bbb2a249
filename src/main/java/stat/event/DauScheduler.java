/*
 * Drives daily-active-user reporting: start() schedules a repeating task every cacheCheckInterval
 * (60000 ms) on the runner's executor, with the first run at once. Each run counts itself in
 * cacheCheckCount and calls checkDauReport, which invokes reportCallback and stamps lastDauTime
 * when a report is due. It then submits a RefreshTask to the dispatcher's send queue. Every
 * checkEvery-th run forces the report. start() and checkDauReport share lastDauTime, and running
 * and dauFuture record whether a schedule is live.
 */
package stat.event;

import runtime.ParamChecks;
import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.device2.AppHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.session.EventDispatcher;
import app.session.ScheduledTaskRunner;
import app.splitinstall2.CacheCleanupTask;
import app.stat.StatSendTracker;
import logging.LogPrinter;
import sendqueue.RefreshTask;
import sendqueue.SendQueue;
import sg.bigo.sdk.stat.StatClient;

public final class DauScheduler {
	public final EventDispatcher dispatcher;
	public final ScheduledTaskRunner scheduler;
	public final Function0<Unit> reportCallback;
	public final long dauInterval;
	public final long cacheCheckInterval;
	/**
	 * Runs of the scheduled task so far; the value before the increment decides whether a run
	 * forces a report.
	 */
	public int cacheCheckCount;
	public ScheduledFuture<?> dauFuture;
	public volatile boolean running;
	/**
	 * Time of the last report in epoch ms; it stays 0 until the first report, and checkDauReport
	 * treats that as due.
	 */
	public long lastDauTime;

	public final void start() {
		boolean isRunning = running;
		boolean stillScheduled = true;
		Future currentFuture;
		// A schedule counts as live only when running is set and the last future is neither null
		// nor done.
		if (isRunning && (currentFuture = dauFuture) != null && !currentFuture.isDone()) {
			stillScheduled = true;
		} else {
			stillScheduled = false;
		}

		if (stillScheduled) {
			long currentTimeMillis = System.currentTimeMillis();
			long lastTime = lastDauTime;
			// A live schedule that reported less than dauInterval ago, with AppHelper.isSameDay
			// true for that time, is left alone; any other case cancels and reschedules.
			if (currentTimeMillis - lastTime < this.dauInterval && AppHelper.isSameDay(lastTime)) {
				final class DauStatusMessage implements Function0<String> {
					@Override
					public final String invoke() {
						DauScheduler dauScheduler = DauScheduler.this;
						return "DauScheduler already running with Dau(" + dauScheduler.dauInterval + "/0), CacheCheck(" + dauScheduler.cacheCheckInterval + "/" + dauScheduler.cacheCheckCount + "), last dau time: " + dauScheduler.lastDauTime;
					}
				}
				DauStatusMessage statusMessage = new DauStatusMessage();
				AppHelper.logWarning(statusMessage);
				return;
			}
		}

		// With 900000 ms and 60000 ms, checkEvery is 15, so runs 0, 15, 30 and so on force a
		// report.
		// Number of cache checks between forced DAU reports
		int checkEvery = (int) (this.dauInterval / this.cacheCheckInterval);
		if (AppHelper.logLevel <= Log.INFO) {
			LogPrinter logPrinter = AppHelper.statLogger;
			String message = "DauScheduler start with Dau interval: " + this.dauInterval + "ms, CacheCheck interval: " + this.cacheCheckInterval + "ms, interval:" + checkEvery;
			if (logPrinter != null) {
				logPrinter.info(message);
			} else {
				Log.i("StatClient", message);
			}
		}

		// The earlier schedule is cancelled before a new one is made; false lets a run already in
		// progress finish.
		ScheduledFuture oldFuture = this.dauFuture;
		if (oldFuture != null) {
			oldFuture.cancel(false);
		}

		ScheduledTaskRunner scheduler = this.scheduler;
		final class DauTask implements Function0<Unit> {
			@Override
			public final Unit invoke() {
				DauScheduler dauScheduler = DauScheduler.this;
				try {
					boolean force;
					// The first run (count 0) always forces a report, which then resets
					// lastDauTime.
					if (dauScheduler.cacheCheckCount++ % checkEvery == 0) {
						force = true;
					} else {
						force = false;
					}
					dauScheduler.checkDauReport(force);
					EventDispatcher dispatcher = dauScheduler.dispatcher;
					// Forced runs refresh the send queue with MIN_PRIORITY, and the others use
					// MAX_PRIORITY.
					int priority = force ? StatClient.MIN_PRIORITY : StatClient.MAX_PRIORITY;
					SendQueue sendQueue = dispatcher.sendQueue;
					sendQueue.getClass();
					RefreshTask refreshTask = new RefreshTask(sendQueue, priority);
					sendQueue.executor.submit(refreshTask);
				} catch (Throwable e) {
					// If anything in the run throws, a non-forced DAU check is still tried before
					// the error is logged.
					dauScheduler.checkDauReport(false);
					AppHelper.logException(e);
				}
				return Unit.INSTANCE;
			}
		}
		DauTask task = new DauTask();
		long interval = this.cacheCheckInterval;
		scheduler.getClass();
		ScheduledFuture future;
		try {
			CacheCleanupTask taskRunnable = new CacheCleanupTask(1, task);
			ScheduledExecutorService scheduledExecutorService = scheduler.executor.getValue();
			// An initial delay of 0 runs the first check immediately; each later run starts
			// interval ms after the previous one ends.
			future = scheduledExecutorService.scheduleWithFixedDelay(taskRunnable, 0L, interval, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			StatSendTracker tracker = scheduler.monitor;
			if (tracker != null) {
				tracker.recordError(e);
			}
			// If scheduling fails, the error goes to the monitor when one is set, and running
			// ends up false.
			future = null;
		}
		this.dauFuture = future;
		this.running = future != null;
	}

	public DauScheduler(EventDispatcher dispatcher, ScheduledTaskRunner scheduler, Function0<Unit> reportCallback) {
		ParamChecks.checkNotNullParameter("mStrategyManager", dispatcher);
		ParamChecks.checkNotNullParameter("mScheduler", scheduler);
		this.dispatcher = dispatcher;
		this.scheduler = scheduler;
		this.reportCallback = reportCallback;
		this.dauInterval = 900000L;
		this.cacheCheckInterval = 60000L;
	}

	public final void checkDauReport(boolean force) {
		// A report is due when forced, when none has been made yet, when at least dauInterval has
		// passed since the last one, or when AppHelper.isSameDay returns false for it.
		if (force || this.lastDauTime <= 0L || System.currentTimeMillis() - this.lastDauTime >= this.dauInterval || !AppHelper.isSameDay(this.lastDauTime)) {
			this.reportCallback.invoke();
			// The stamp is taken after the callback returns, so the next due time counts from
			// then.
			this.lastDauTime = System.currentTimeMillis();
			final class DauCheckMessage implements Function0<String> {
				@Override
				public final String invoke() {
					return "DauScheduler check should report Dau, last dau time: " + DauScheduler.this.lastDauTime + ", force: " + force;
				}
			}
			DauCheckMessage checkMessage = new DauCheckMessage();
			AppHelper.logInfo(checkMessage);
		}
	}
}
