package app.stat2;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the event id held by {@link StatManager#statEventId}.
 */
public final class StatEventIdSupplier implements Function0<String> {

    public static final StatEventIdSupplier INSTANCE = new StatEventIdSupplier();

    @Override
    public final String invoke() {
        return "050101130";
    }
}
