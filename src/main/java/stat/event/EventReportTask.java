/*
 * Function wrapper that, when invoked, sends its event through the holder's dispatcher at
 * NORM_PRIORITY, so the send can be handed to a task runner.
 */
package stat.event;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import sg.bigo.sdk.stat.event.Event;
import sg.bigo.sdk.stat.StatClient;

public final class EventReportTask implements Function0<Unit> {
	public final StatComponents holder;
	public final Event event;

	@Override
	public final Unit invoke() {
		holder.dispatcher.dispatchEvent(event, StatClient.NORM_PRIORITY);
		return Unit.INSTANCE;
	}

	public EventReportTask(StatComponents holder, Event event) {
		super();
		this.holder = holder;
		this.event = event;
	}
}
