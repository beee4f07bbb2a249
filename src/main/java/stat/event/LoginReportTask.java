/*
 * Reports a login as a deferred action. invoke builds a LoginEvent from the stored type and hands
 * it to the components' dispatcher at StatClient.MAX_PRIORITY.
 */
package stat.event;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import stat.event2.LoginEvent;
import sg.bigo.sdk.stat.StatClient;

/**
 * Dispatches a LoginEvent carrying the login type at priority 100. Throws before the dispatch if the
 * config has no base URI.
 */
public final class LoginReportTask implements Function0<Unit> {
	public final StatComponents holder;
	public final String loginType;

	@Override
	public final Unit invoke() {
		StatComponents components = this.holder;
		// getClass on the base URI works as a null check: a null URI throws NullPointerException
		// here, before any event is built.
		components.config.getBaseUri().getClass();
		String name = this.loginType;
		LoginEvent loginEvent = new LoginEvent(name);
		components.dispatcher.dispatchEvent(loginEvent, StatClient.MAX_PRIORITY);

		return Unit.INSTANCE;
	}

	public LoginReportTask(StatComponents holder, String loginType) {
		super();
		this.holder = holder;
		this.loginType = loginType;
	}
}
