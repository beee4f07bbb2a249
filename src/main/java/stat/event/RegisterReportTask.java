/*
 * Reports a registration as a deferred action. invoke builds a RegisterEvent from the stored type
 * and hands it to the components' dispatcher at StatClient.MAX_PRIORITY.
 */
package stat.event;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import stat.event2.RegisterEvent;
import sg.bigo.sdk.stat.StatClient;

/**
 * Like LoginReportTask, but dispatches a RegisterEvent. Throws before the dispatch if the config
 * has no base URI.
 */
public final class RegisterReportTask implements Function0<Unit> {
	public final StatComponents holder;
	public final String registerType;

	@Override
	public final Unit invoke() {
		StatComponents components = this.holder;
		// getClass on the base URI works as a null check: a null URI throws NullPointerException
		// here, before any event is built.
		components.config.getBaseUri().getClass();
		String name = this.registerType;
		RegisterEvent registerEvent = new RegisterEvent(name);
		components.dispatcher.dispatchEvent(registerEvent, StatClient.MAX_PRIORITY);

		return Unit.INSTANCE;
	}

	public RegisterReportTask(StatComponents holder, String registerType) {
		super();
		this.holder = holder;
		this.registerType = registerType;
	}
}
