/*
 * Deferred log message for a failed event-sequence read. invoke reads the session's sessionId at
 * call time, so the text shows the id current when logging happens, followed by the exception.
 */
package app.session;

import kotlin.jvm.functions.Function0;

public final class GetEventSeqError implements Function0<String> {
    public final Session session;
    public final Exception error;

    public GetEventSeqError(Session session, Exception error) {
        super();
        this.session = session;
        this.error = error;
    }


    @Override
    public final String invoke() {
        return "Session(" + session.sessionId + "): getEventSeq exception:" + error;
    }
}
