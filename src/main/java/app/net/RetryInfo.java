package app.net;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class RetryInfo extends Lambda<String> implements Function0<String> {

    public final Ref.IntRef attempt;
    public final long delayMillis;
    public final Ref.ObjectRef response;

    public RetryInfo(Ref.IntRef attempt, long delayMillis, Ref.ObjectRef response) {
        super(0);
        this.attempt = attempt;
        this.delayMillis = delayMillis;
        this.response = response;
    }

    /**
     * The text is rebuilt from the current attempt and response fields each time this is called.
     */
    @Override
    public final String invoke() {
        return "Retry to send request " + this.attempt.element + " times with delay " + this.delayMillis + "ms, response: " + this.response.element;
    }
}
