/*
 * Holds a session id and per-key sequence counters. The id is the first 20 hex characters of the
 * MD5 digest of a random UUID. It is made at construction and remade on each regenerateSessionId
 * call; on failure it becomes empty and the error is logged.
 */
package app.session;

import android.util.SparseArray;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import runtime.ParamChecks;
import app.device2.AppHelper;

public final class Session {
    public final SparseArray<AtomicInteger> seqCounters = new SparseArray<>();
    /**
     * volatile, so other threads see each newly assigned id.
     */
    public volatile String sessionId = "";
    public String lastSeenId = "";

    public Session() {
        regenerateSessionId();
    }

    public final void regenerateSessionId() {
        String id;
        try {
            String uuid = UUID.randomUUID().toString();
            // hex-encoded MD5 of a random UUID
            byte[] digest = MessageDigest.getInstance("MD5").digest(uuid.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            if (digest != null) {
                for (int i = 0; i < digest.length; i++) {
                    // Adding 256 always yields three hex digits, and substring(1) keeps the last
                    // two: byte 0x0a gives 0x10a, "10a", then "0a".
                    builder.append(Integer.toString((digest[i] & 0xff) + 256, 16).substring(1));
                }
            }
            String hex = builder.toString();
            ParamChecks.checkValue("Coder.encryptMD5(UUID.randomUUID().toString())", hex);
            // MD5 gives 16 bytes, which become 32 hex characters, so taking 20 always fits.
            id = hex.substring(0, 20);
            ParamChecks.checkValue("(this as java.lang.Strin\u2026ing(startIndex, endIndex)", id);
        } catch (Exception e) {
            AppHelper.logError(new GenerateSessionError(e));
            // On any failure the previous id is replaced by an empty one rather than kept.
            id = "";
        }
        sessionId = id;
    }

    @Override
    public final String toString() {
        return "Session(" + sessionId + '[' + seqCounters + "])";
    }
}
