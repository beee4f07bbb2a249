/*
 * Event with uri 890003 that adds several fields after the FullBasicEvent base fields: a fixed
 * isbackground=false, cached SIM details, the Android ID and any reserve fields from the config's
 * info provider. SIM details are serialized to a JSON array string and kept, with a timestamp, in
 * static AppHelper fields. Later events reuse that string until it is empty or ten minutes old.
 */
package stat.event2;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.bigo.sdk.stat.config.Config;

import runtime.ParamChecks;

import app.core.telephony.SimInfoCache;
import app.device.SimInfoError;
import app.device2.AppHelper;
import app.session.Session;
import stat.event.FullBasicEvent;

public final class DauEvent extends FullBasicEvent {
    public final int eventUri = 890003;

    @Override
    public final void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        ParamChecks.checkParam("session", session);
        ParamChecks.checkParam("extraMap", extraMap);
        // The base class fills its fields first; everything below adds to them.
        super.fillExtraFields(context, config, session, extraMap);
        putEventField("isbackground", "false");
        
        String tag = AppHelper.simInfoLastTag;
        boolean isTagEmpty = (tag.length() > 0 ? 1 : 0) == 0;
        // 600000 ms is ten minutes. For example, a tag stored at t=0 is rebuilt by the first event
        // at or after t=600000.
        boolean isTimeExpired = (System.currentTimeMillis() - AppHelper.simInfoTimestamp) >= 600000L;
        
        // Rebuild the cached SIM info at most every ten minutes
        if (isTagEmpty || isTimeExpired) {
            List<SimInfoCache.SimInfo> simInfoList;
            // Only the list reference is read under the SimInfoCache.instance lock; the iteration
            // below runs outside it.
            synchronized (SimInfoCache.instance) {
                simInfoList = SimInfoCache.simInfoList;
            }
            // With no SIM entries, neither the tag nor the timestamp changes, so every later event
            // tries again while any older tag is still sent.
            if (!simInfoList.isEmpty()) {
                try {
                    JSONArray simArray = new JSONArray();
                    for (SimInfoCache.SimInfo info : simInfoList) {
                        JSONObject sim = new JSONObject()
                                .put("simState", info.simState)
                                .put("slotIdx", info.slotIndex)
                                .put("simOperator", info.mccMnc)
                                .put("networkOperator", info.networkOperator);
                        simArray.put(sim);
                    }
                    String jsonStr = simArray.toString();
                    ParamChecks.checkValue("jsonArray.toString()", jsonStr);
                    // The tag and timestamp are written only after the whole array serializes. On
                    // failure both keep their old values, and the warning carries the list.
                    AppHelper.simInfoLastTag = jsonStr;
                    AppHelper.simInfoTimestamp = System.currentTimeMillis();
                } catch (Exception ex) {
                    AppHelper.logWarning(new SimInfoError(ex, simInfoList));
                }
            }
        }
        
        String finalTag = AppHelper.simInfoLastTag;
        // The SIMInfo field is left out while no tag has been built.
        if ((finalTag.length() > 0 ? 1 : 0) != 0) {
            putEventField("SIMInfo", finalTag);
        }
        
        String androidId = AppHelper.getAndroidId(context);
        if ((androidId.length() > 0 ? 1 : 0) != 0) {
            putEventField("androidId", androidId);
        }
        
        // A null or empty reserve map ends the method here. Otherwise each entry becomes its own
        // event field, with keys used exactly as given.
        Map<String, String> reserveMap = config.getInfoProvider().getDauReserveMap();
        if (reserveMap == null || reserveMap.isEmpty()) {
            return;
        }
        
        ParamChecks.checkParam("map", reserveMap);
        for (Map.Entry<String, String> entry : reserveMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            putEventField(key, value);
        }
    }

    @Override
    public final String toString() {
        return "DauEvent(uri=" + this.eventUri + ")Super=" + super.toString();
    }

    @Override
    public final int uri() {
        return eventUri;
    }
}
