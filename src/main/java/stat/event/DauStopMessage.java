package stat.event;

/**
 * Log text for stopping DauScheduler. The "/0" after the DAU interval is fixed text.
 */
public final class DauStopMessage extends a1.h_2 implements z0.a_2 {
	public final DauScheduler dauScheduler;

	@Override
	public final Object a() {
		DauScheduler dauScheduler = this.dauScheduler;
		return "DauScheduler stop with Dau(" + dauScheduler.dauInterval + "/0), CacheCheck(" + dauScheduler.cacheCheckInterval + "/" + dauScheduler.cacheCheckCount + "), last dau time: " + dauScheduler.lastDauTime;
	}

	public DauStopMessage(DauScheduler dauScheduler) {
		super();
		this.dauScheduler = dauScheduler;
	}
}
