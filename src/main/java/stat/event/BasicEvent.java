/*
 * Base for statistic events: keeps common app and device fields, each defaulting to an empty
 * string (netType to 0), plus eventMap of string pairs seeded with stat_ver. fillExtraFields
 * merges caller extras into eventMap, then passes the uri() value and a read-only view of the map
 * to the config's InfoProvider and merges whatever fields it returns. All writes go through
 * putEventField, so a later put of the same key replaces the earlier value.
 */
package stat.event;

import runtime.ParamChecks;
import android.content.Context;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.parcel.Marshallable;
import app.session.Session;
import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.config.InfoProvider;
import sg.bigo.sdk.stat.event.Event;

public abstract class BasicEvent implements Marshallable, Event, Serializable {

	public String appKey = "";

	public String version = "";

	public String from = "";

	public String guid = "";

	public String sys = "";

	public String hdid = "";

	public String uid = "";

	public String alpha = "";

	public byte netType;

	public String countryCode = "";

	public String model = "";

	public String osVersion = "";
	/**
	 * Event-specific fields; it starts holding only stat_ver and grows through putEventField.
	 */
	public final HashMap<String, String> eventMap = new HashMap<>();

	public BasicEvent() {
		this.eventMap.put("stat_ver", "2.7.0");
	}

	/**
	 * A null value is stored as the string "NULL", so the map never holds nulls; a repeated key
	 * overwrites the old value.
	 */
	public final void putEventField(String key, String value) {
		ParamChecks.checkNotNullParameter("key", key);
		String v = value;
		if (v == null) {
			v = "NULL";
		}
		this.eventMap.put(key, v);
	}

	@Override
	public void fillExtraFields(
			Context context,
			Config config,
			Session session,
			Map<String, String> extraMap) {
		ParamChecks.checkNotNullParameter("context", context);
		ParamChecks.checkNotNullParameter("config", config);
		ParamChecks.checkNotNullParameter("session", session);
		ParamChecks.checkNotNullParameter("extraMap", extraMap);
		int eventType = uri();
		HashMap<String, String> eventMap = this.eventMap;
		ParamChecks.checkNotNullParameter("eventMap", eventMap);
		// Extras go in first, so a provider field with the same key replaces the caller's value.
		for (Map.Entry<String, String> entry : extraMap.entrySet()) {
			putEventField(entry.getKey(), entry.getValue());
		}
		InfoProvider infoProvider = config.getInfoProvider();
		// The provider gets a read-only view. It sees later changes to eventMap, but any put
		// through it throws UnsupportedOperationException; the fields it returns are added.
		Map<String, String> unmodifiableEventMap = Collections.unmodifiableMap(eventMap);
		ParamChecks.checkNotNullExpressionValue("Collections.unmodifiableMap(eventMap)", unmodifiableEventMap);
		Map<String, String> basicEventMap = infoProvider.getBasicEventMap(eventType, unmodifiableEventMap);
		// A null provider result adds nothing.
		if (basicEventMap != null) {
			for (Map.Entry<String, String> entry : basicEventMap.entrySet()) {
				putEventField(entry.getKey(), entry.getValue());
			}
		}
	}

	public String toString() {
		return "BasicEvent(appkey='" + this.appKey + "', ver='" + this.version + "', from='" + this.from + "', guid='" + this.guid + "', sys='" + this.sys + "', hdid='" + this.hdid + "', uid='" + this.uid + "', alpha='" + this.alpha + "', netType=" + this.netType + ", countryCode='" + this.countryCode + "', model='" + this.model + "', osVersion='" + this.osVersion + "', eventMap=" + this.eventMap + ")";
	}
}
