package stat.event;

import sg.bigo.sdk.stat.event.Event;

public final class EventReportTask extends a1.h_2 implements z0.a_2 {
	public final StatComponents holder;
	public final Event event;

	@Override
	public final Object a() {
		// Uses priority 50, where the login, register, install and DAU events use 100.
		holder.strategyManager.dispatchEvent(event, 50);
		return kotlin.Unit.INSTANCE;
	}

	public EventReportTask(StatComponents holder, Event event) {
		super();
		this.holder = holder;
		this.event = event;
	}
}
