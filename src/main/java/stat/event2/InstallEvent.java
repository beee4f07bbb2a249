/*
 * Event with uri 890006 that adds an installtype field after the FullBasicEvent base fields. The
 * value is "update" when the event is built with true and "install" when built with false.
 */
package stat.event2;

import android.content.Context;

import java.util.Map;

import sg.bigo.sdk.stat.config.Config;

import runtime.ParamChecks;

import app.session.Session;
import stat.event.FullBasicEvent;

public final class InstallEvent extends FullBasicEvent {

    public final int eventUri = 890006;
    /**
     * Fixed at construction and used only to choose installtype; for example, new
     * InstallEvent(true) sends installtype=update.
     */
    public final boolean alreadyInstalled;

    public InstallEvent(boolean installed) {
        this.alreadyInstalled = installed;
    }

    @Override
    public final void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
        // All four arguments pass ParamChecks before the base class fills its fields.
        ParamChecks.checkParam("context", context);
        ParamChecks.checkParam("config", config);
        ParamChecks.checkParam("session", session);
        ParamChecks.checkParam("extraMap", extraMap);

        super.fillExtraFields(context, config, session, extraMap);
        
        String value = alreadyInstalled ? "update" : "install";
        putEventField("installtype", value);
    }

    @Override
    public final int uri() {
        return eventUri;
    }

    @Override
    public final String toString() {
        return "InstallEvent(uri=" + this.eventUri + ", alreadyInstalled=" + this.alreadyInstalled + ")Super=" + super.toString();
    }
}
