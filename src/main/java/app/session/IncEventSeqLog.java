/*
 * Deferred log line reporting the sequence number given out for a uri within a session. The string
 * is built only on invoke; for example, seq 5 and uri 12 end the text with "seq: 5, uri: 12".
 */
package app.session;

import kotlin.jvm.functions.Function0;

public final class IncEventSeqLog implements Function0<String> {
    public final Session session;
    public final int seq;
    public final int uri;

    public IncEventSeqLog(Session session, int seq, int uri) {
        super();
        this.session = session;
        this.seq = seq;
        this.uri = uri;
    }


    @Override
    public final String invoke() {
        return "Session(" + session.sessionId + "): incAndGetEventSeq seq: " + seq + ", uri: " + uri;
    }
}
