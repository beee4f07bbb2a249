/*
 * Event with uri 890004 that adds the register type given at construction under registertype,
 * after the FullBasicEvent base fields.
 */
package stat.event2;

import runtime.ParamChecks;

import android.content.Context;

import java.util.Map;

import sg.bigo.sdk.stat.config.Config;

import app.session.Session;
import stat.event.FullBasicEvent;

public final class RegisterEvent extends FullBasicEvent {

    public final int eventUri = 890004;
    /**
     * Checked by ParamChecks in the constructor and sent unchanged; new RegisterEvent(x) yields
     * registertype=x.
     */
    public final String registerType;

    public RegisterEvent(String type) {
        ParamChecks.checkParam("type", type);
        this.registerType = type;
    }

    @Override
    public final void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
        // All four arguments pass ParamChecks before the base class fills its fields.
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        ParamChecks.checkParam("session", session);
        ParamChecks.checkParam("extraMap", extraMap);

        super.fillExtraFields(context, config, session, extraMap);
        putEventField("registertype", registerType);
    }

    @Override
    public final int uri() {
        return eventUri;
    }

    @Override
    public final String toString() {
        return "RegisterEvent(uri=" + this.eventUri + ", type='" + this.registerType + "')Super=" + super.toString();
    }
}
