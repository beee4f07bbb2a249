/*
 * The constructor only checks the stat client argument against null; the instance keeps no
 * reference to it.
 */
package app.session;

import java.util.HashMap;

import runtime.ParamChecks;
import sg.bigo.sdk.stat.StatClient;

public final class ClientGuard {
    public ClientGuard(StatClient statClient) {
        ParamChecks.checkParameter("mClient", statClient);
        new HashMap();
    }
}
