package app.stat2;

import a1.Intrinsics;
import a1.Lambda;
import func.Function2;

/**
 * Event filter that is true for every event id except {@link StatManager#statEventId}.
 */
public final class NotStatEventPredicate extends Lambda implements Function2 {
    public static final NotStatEventPredicate INSTANCE = new NotStatEventPredicate();

    @Override
    public final Object invoke(Object index, Object eventId) {
        ((Number) index).intValue();
        String eventId2 = (String) eventId;
        Intrinsics.f("eventId", eventId2);
        return !Intrinsics.areEqual(eventId2, (String) StatManager.statEventId.a());
    }
}
