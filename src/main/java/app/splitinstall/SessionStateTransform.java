/*
 * Builds the next session state from the current one by overriding only the fields it was given:
 * boxed fields left null keep the current value, while status and errorCode, being primitives,
 * always replace it. updateSessionState calls transition once per update with the state it read.
 */
package app.splitinstall;

import app.config.SessionState;
import app.config.SessionStateData;

import java.util.ArrayList;
import java.util.List;

public final class SessionStateTransform implements SessionStateFunction {
    public final Integer sessionId;
    public final int status;
    public final int errorCode;
    public final Long bytesDownloaded;
    public final Long totalBytes;
    public final List moduleNames;
    public final List languageNames;

    public SessionStateTransform(int status, int errorCode, Integer sessionId, Long bytesDownloaded, Long totalBytes, ArrayList moduleNames, ArrayList languageNames) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
        this.moduleNames = moduleNames;
        this.languageNames = languageNames;
    }

    @Override
    public final SessionStateData transition(SessionState incumbentSessionState) {
        if (incumbentSessionState == null) {
            // With no state yet the base is session 0, status 0, error 0, zero bytes and empty
            // lists. Example: status 2 with bytesDownloaded 3 and everything else null yields
            // session 0, status 2, error 0, 3 of 0 total bytes.
            incumbentSessionState = SessionState.create(0, 0, 0, 0L, 0L, new ArrayList(), new ArrayList());
        }
        int sessionId = this.sessionId != null ? this.sessionId.intValue() : incumbentSessionState.sessionId();
        int status = this.status;
        int error = this.errorCode;
        long bytesDownloaded = this.bytesDownloaded != null ? this.bytesDownloaded.longValue() : incumbentSessionState.bytesDownloaded();
        long totalBytes = this.totalBytes == null ? incumbentSessionState.totalBytes() : this.totalBytes.longValue();
        // A non-null list replaces the old one entirely, even when empty; only null keeps it.
        List moduleNames = this.moduleNames == null ? incumbentSessionState.moduleNames() : this.moduleNames;
        List languageNames = this.languageNames == null ? incumbentSessionState.languageNames() : this.languageNames;

        return SessionState.create(sessionId, status, error, bytesDownloaded, totalBytes, moduleNames, languageNames);
    }
}
