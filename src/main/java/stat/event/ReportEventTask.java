package stat.event;

import stat.event2.LoginEvent;

/**
 * Dispatches a LoginEvent carrying eventName at priority 100. Throws before the dispatch if the
 * config has no base URI.
 */
public final class ReportEventTask extends a1.h_2 implements z0.a_2 {
	public final StatComponents holder;
	public final String eventName;

	@Override
	public final Object a() {
		StatComponents components = this.holder;
		components.config.getBaseUri().getClass();
		String name = this.eventName;
		LoginEvent loginEvent = new LoginEvent(name);
		components.strategyManager.dispatchEvent(loginEvent, 100);

		return kotlin.Unit.INSTANCE;
	}

	public ReportEventTask(StatComponents holder, String eventName) {
		super();
		this.holder = holder;
		this.eventName = eventName;
	}
}
