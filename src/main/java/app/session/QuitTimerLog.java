/*
 * Fixed log message about starting a 30000 ms countdown; it holds no state, so one shared INSTANCE
 * serves every caller.
 */
package app.session;

import kotlin.jvm.functions.Function0;

public final class QuitTimerLog implements Function0<String> {
    public static final QuitTimerLog INSTANCE = new QuitTimerLog();

    @Override
    public final String invoke() {
        return "QuitTimer start countdown to 30000ms";
    }
}
