package app.session;

import app.common.BaseEvent;
import func.Function0;

public final class IncEventSeqError extends BaseEvent implements Function0 {
    public final Session session;
    public final Exception error;

    public IncEventSeqError(Session session, Exception error) {
        super();
        this.session = session;
        this.error = error;
    }


    @Override
    public final Object invoke() {
        // sessionId is read at invoke time and is "" if id generation failed.
        return "Session(" + session.sessionId + "): incAndGetEventSeq exception: " + error;
    }
}
