package stat.event;

import stat.event2.RegisterEvent;

/**
 * Like ReportEventTask, but dispatches a RegisterEvent. Throws before the dispatch if the config
 * has no base URI.
 */
public final class ReportAlternateEventTask extends a1.h_2 implements z0.a_2 {
	public final StatComponents holder;
	public final String eventName;

	@Override
	public final Object a() {
		StatComponents components = this.holder;
		components.config.getBaseUri().getClass();
		String name = this.eventName;
		RegisterEvent registerEvent = new RegisterEvent(name);
		components.strategyManager.dispatchEvent(registerEvent, 100);

		return kotlin.Unit.INSTANCE;
	}

	public ReportAlternateEventTask(StatComponents holder, String eventName) {
		super();
		this.holder = holder;
		this.eventName = eventName;
	}
}
