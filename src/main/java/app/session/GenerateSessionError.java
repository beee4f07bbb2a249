/*
 * Deferred log message for a failed session-id generation: the text, with the exception, is built
 * only when invoke runs. Session.regenerateSessionId hands it to AppHelper.logError.
 */
package app.session;

import kotlin.jvm.functions.Function0;

public final class GenerateSessionError implements Function0<String> {
    public final Exception exception;

    public GenerateSessionError(Exception exc) {
        super();
        exception = exc;
    }


    @Override
    public final String invoke() {
        return "Generate session exception: " + exception;
    }
}
