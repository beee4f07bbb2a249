package app.session;

import app.common.BaseEvent;
import func.Function0;

public final class QuitTimerLog extends BaseEvent implements Function0 {
    public static final QuitTimerLog INSTANCE = new QuitTimerLog();

    @Override
    public final Object invoke() {
        // The 30000ms in this message is only text; nothing here schedules a timer.
        return "QuitTimer start countdown to 30000ms";
    }
}
