/*
 * Reports the user's current page and then a DAU event. It takes the class_name entry of the
 * engine store's current page. A String value is sent as stay_place in event 010106001 at
 * MAX_PRIORITY, and anything else only logs a warning. A DauEvent is then dispatched at
 * MAX_PRIORITY either way.
 */
package stat.event;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import android.util.Log;

import java.util.Map;

import app.device2.AppHelper;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.stat.custom.StatEngine;
import logging.LogPrinter;
import stat.event2.DauEvent;
import sg.bigo.sdk.stat.StatClient;

public final class PageReportTask implements Function0<Unit> {
	public final StatComponents holder;

	public PageReportTask(StatComponents holder) {
		super();
		this.holder = holder;
	}

	@Override
	public final Unit invoke() {
		StatComponents components = this.holder;
		StatEngine engine = components.engine;
		Object classNameValue = engine.getStore().currentPage.get("class_name");
		boolean isString = classNameValue instanceof String;
		// A missing or non-String value gives null, so the map stays null and the warning branch
		// runs.
		String className = isString ? (String) classNameValue : null;
		Map map = null;
		if (className != null) {
			map = MapsKt.mapOf(new Pair<>("stay_place", className));
		}
		if (map == null || map.isEmpty()) {
			if (AppHelper.logLevel <= Log.WARN) {
				LogPrinter logPrinter = AppHelper.statLogger;
				if (logPrinter != null) {
					logPrinter.warn("Cannot reportCurrentPage, page data is empty");
				} else {
					Log.w("StatClient", "Cannot reportCurrentPage, page data is empty");
				}
			}
		} else {
			StatEngine.reportWithDefaults(
					engine,
					"010106001",
					CollectionsKt.listOf(map),
					StatClient.MAX_PRIORITY,
					false,
					null,
					48
			);
		}
		// Reached whether or not the page report went out.
		components.config.getBaseUri().getClass();
		DauEvent dauEvent = new DauEvent();
		components.dispatcher.dispatchEvent(dauEvent, StatClient.MAX_PRIORITY);

		return Unit.INSTANCE;
	}
}
