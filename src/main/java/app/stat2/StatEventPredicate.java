package app.stat2;

import a1.Intrinsics;
import a1.Lambda;
import func.Function2;

/**
 * Event filter that is true only for {@link StatManager#statEventId}.
 */
public final class StatEventPredicate extends Lambda implements Function2 {
    public static final StatEventPredicate INSTANCE = new StatEventPredicate();

    @Override
    public final Object invoke(Object index, Object eventIdValue) {
        ((Number) index).intValue();
        String eventId = (String) eventIdValue;
        Intrinsics.f("eventId", eventId);
        return Intrinsics.areEqual(eventId, (String) StatManager.statEventId.a());
    }
}
