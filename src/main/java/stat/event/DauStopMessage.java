/*
 * Log text for a DAU scheduler stop, reading the scheduler's intervals, check count and last
 * report time only when invoke() runs.
 */
package stat.event;

import kotlin.jvm.functions.Function0;

public final class DauStopMessage implements Function0<String> {
	public final DauScheduler dauScheduler;

	@Override
	public final String invoke() {
		DauScheduler dauScheduler = this.dauScheduler;
		return "DauScheduler stop with Dau(" + dauScheduler.dauInterval + "/0), CacheCheck(" + dauScheduler.cacheCheckInterval + "/" + dauScheduler.cacheCheckCount + "), last dau time: " + dauScheduler.lastDauTime;
	}

	public DauStopMessage(DauScheduler dauScheduler) {
		super();
		this.dauScheduler = dauScheduler;
	}
}
