/*
 * Deferred log message for a failed incAndGetEventSeq call. It reads the session id when invoke
 * runs and appends the exception text.
 */
package app.session;

import kotlin.jvm.functions.Function0;

public final class IncEventSeqError implements Function0<String> {
    public final Session session;
    public final Exception error;

    public IncEventSeqError(Session session, Exception error) {
        super();
        this.session = session;
        this.error = error;
    }


    @Override
    public final String invoke() {
        return "Session(" + session.sessionId + "): incAndGetEventSeq exception: " + error;
    }
}
