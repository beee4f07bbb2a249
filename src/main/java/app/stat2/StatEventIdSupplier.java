package app.stat2;

import a1.Lambda;
import func.Function0;

/**
 * Supplies the event id held by {@link StatManager#statEventId}.
 */
public final class StatEventIdSupplier extends Lambda implements Function0 {

    public static final StatEventIdSupplier INSTANCE = new StatEventIdSupplier();

    @Override
    public final Object invoke() {
        return "050101130";
    }
}
