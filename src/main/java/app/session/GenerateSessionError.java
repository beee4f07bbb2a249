package app.session;

import app.common.BaseEvent;
import func.Function0;

public final class GenerateSessionError extends BaseEvent implements Function0 {
    public final Exception exception;

    public GenerateSessionError(Exception exc) {
        super();
        exception = exc;
    }


    @Override
    public final Object invoke() {
        // The message is built when invoke runs, not when the error is created.
        return "Generate session exception: " + exception;
    }
}
