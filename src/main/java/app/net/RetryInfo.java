package app.net;

import a1.h_2;
import a1.s_2;
import a1.t_2;

import func.a_2;

public final class RetryInfo extends h_2 implements a_2 {

    public final s_2 policy;
    public final long delayMillis;
    public final t_2 response;

    public RetryInfo(s_2 policy, long delayMillis, t_2 response) {
        this.policy = policy;
        this.delayMillis = delayMillis;
        this.response = response;
    }

    /**
     * The text is rebuilt from the current policy and response fields each time this is called.
     */
    @Override
    public final Object a() {
        return "Retry to send request " + this.policy.b + " times with delay " + this.delayMillis + "ms, response: " + this.response.b;
    }
}
