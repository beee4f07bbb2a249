package app.session;

import app.common.BaseEvent;
import func.Function0;

public final class GetEventSeqError extends BaseEvent implements Function0 {
    public final Session session;
    public final Exception error;

    public GetEventSeqError(Session session, Exception error) {
        super();
        this.session = session;
        this.error = error;
    }


    @Override
    public final Object invoke() {
        // sessionId is read when invoked, so the log shows the id current at logging time.
        return "Session(" + session.sessionId + "): getEventSeq exception:" + error;
    }
}
