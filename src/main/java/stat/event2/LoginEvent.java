/*
 * Event with uri 890005 that adds the login type given at construction under logintype, after the
 * FullBasicEvent base fields.
 */
package stat.event2;

import runtime.ParamChecks;

import android.content.Context;

import java.util.Map;

import sg.bigo.sdk.stat.config.Config;

import app.session.Session;
import stat.event.FullBasicEvent;

public final class LoginEvent extends FullBasicEvent {

    public final int eventUri = 890005;
    /**
     * Checked by ParamChecks in the constructor and sent unchanged; new LoginEvent(x) yields
     * logintype=x.
     */
    public final String loginType;

    public LoginEvent(String type) {
        ParamChecks.checkParam("type", type);
        this.loginType = type;
    }

    @Override
    public final void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
        // All four arguments pass ParamChecks before the base class fills its fields.
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        ParamChecks.checkParam("session", session);
        ParamChecks.checkParam("extraMap", extraMap);

        super.fillExtraFields(context, config, session, extraMap);
        putEventField("logintype", loginType);
    }

    @Override
    public final int uri() {
        return eventUri;
    }

    @Override
    public final String toString() {
        return "LoginEvent(uri=" + this.eventUri + ", type='" + this.loginType + "')Super=" + super.toString();
    }
}
