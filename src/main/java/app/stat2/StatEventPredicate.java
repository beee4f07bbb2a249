/*
 * Filter given to the extra sender in StatManager, so it handles only the one event id that the
 * main sender's filter excludes.
 */
package app.stat2;

import runtime.ParamChecks;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Event filter that is true only for {@link StatManager#statEventId}.
 */
public final class StatEventPredicate implements Function2<Integer, String, Boolean> {
    public static final StatEventPredicate INSTANCE = new StatEventPredicate();

    @Override
    public final Boolean invoke(Integer uri, String eventId) {
        // Unboxing fails fast on a null uri; its value is not used.
        uri.intValue();
        ParamChecks.checkNotNullParameter("eventId", eventId);
        return Intrinsics.areEqual(eventId, StatManager.statEventId.getValue());
    }
}
