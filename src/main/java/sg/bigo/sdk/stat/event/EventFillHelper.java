/*
 * Builds the extra fields attached to a tracking event: a per-session sequence number and a
 * background-process flag. getEventExtra first asks checkNeedSession whether the event id takes
 * part in sequencing, using a fixed set of ids or the list from Config. It then reads or advances
 * an AtomicInteger kept per event type in the session's seqCounters, so counts persist across
 * calls that share that Session.
 */
package sg.bigo.sdk.stat.event;

import android.util.SparseArray;

import app.device2.AppHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.sdk.stat.config.Config;

import app.session.GetEventSeqError;
import app.session.IncEventSeqError;
import app.session.IncEventSeqLog;
import app.session.Session;

/** 用来填充 Event 额外参数的辅助工具 */
public final class EventFillHelper {
    public static final EventFillHelper INSTANCE = new EventFillHelper();

    /**
     * Event ids that always get a session sequence, in addition to any listed by Config.
     */
    private static final Set<String> sSessionSeqEventIds = new HashSet();

    private EventFillHelper() {
    }

    static {
        sSessionSeqEventIds.add("010106001");
        sSessionSeqEventIds.add("050101045");
        sSessionSeqEventIds.add("010101001");
        sSessionSeqEventIds.add("010105002");
        sSessionSeqEventIds.add("050101030");
        sSessionSeqEventIds.add("011701001");
        sSessionSeqEventIds.add("050101019");
        sSessionSeqEventIds.add("0501041");
        sSessionSeqEventIds.add("010103001");
        sSessionSeqEventIds.add("010103099");
        sSessionSeqEventIds.add("010107001");
    }

    /**
     * Returns a map with exactly two keys, session_seq and __bg__. Example: for a sequenced event
     * of type 3 with no counter yet, needInc true yields session_seq "1", and a later call with
     * needInc false yields "1" again.
     */
    public final Map<String, String> getEventExtra(int eventType, String eventId, Config config, Session session, boolean needInc) {
        int seq = 0;
        Map extra = new HashMap();
        boolean needSession = this.checkNeedSession(eventId, config);
        String zero = "0";
        String sessionSeq;
        if (!needSession) {
            sessionSeq = zero;
        } else {
            SparseArray counterSet = session.seqCounters;
            // A counter is created at zero on first use, so the first increment gives 1 and a
            // first plain read gives 0.
            if (needInc) {
                try {
                    AtomicInteger counter = (AtomicInteger)counterSet.get(eventType);
                    if(counter == null){
                        counter = new AtomicInteger(0);
                        counterSet.put(eventType, counter);
                    }
                    int incremented = counter.incrementAndGet();
                    AppHelper.logDebug(new IncEventSeqLog(session, incremented, eventType));
                    seq = incremented;
                } catch (Exception ex) {
                    AppHelper.logError(new IncEventSeqError(session, ex));
                }
            } else {
                try {
                    AtomicInteger counter = (AtomicInteger)counterSet.get(eventType);
                    if(counter == null){
                        counter = new AtomicInteger(0);
                        counterSet.put(eventType, counter);
                    }
                    seq = counter.get();
                } catch (Exception ex) {
                    AppHelper.logError(new GetEventSeqError(session, ex));
                }
            }

            sessionSeq = String.valueOf(seq);
        }

        extra.put("session_seq", sessionSeq);
        // The flag is "1" when the config reports a non-UI process, otherwise "0".
        boolean isBackground = config.isUIProcess() ^ true;
        String bgFlag;
        if (!isBackground) {
            bgFlag = zero;
        } else {
            bgFlag = "1";
        }

        extra.put("__bg__", bgFlag);
        return extra;
    }

    private boolean checkNeedSession(String eventId, Config config) {
        boolean isExist;
        // A null event id counts as needing a sequence, and a missing Config list means only the
        // built-in set applies.
        if (eventId == null) {
            isExist = true;
        } else if (sSessionSeqEventIds.contains(eventId)) {
            isExist = true;
        } else {
            List sessionSeqEventIds = config.getSessionSeqEventIds();
            if (sessionSeqEventIds != null) {
                isExist = sessionSeqEventIds.contains(eventId);
            } else {
                isExist = false;
            }
        }

        return isExist;
    }
}
