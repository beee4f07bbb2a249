package app.net;

import a1.h_2;

import m1.t_2;

import okhttp3.internal.http.RealInterceptorChain;

import func.a_2;

public final class ResponseInfo extends h_2 implements a_2 {

    public final Integer code;
    public final t_2.a_2 chain;
    public final RetryInterceptor serverInfo;
    public final a1.t_2 response;

    public ResponseInfo(RetryInterceptor serverInfo, RealInterceptorChain chain, Integer code, a1.t_2 responseHolder) {
        this.serverInfo = serverInfo;
        this.chain = chain;
        this.code = code;
        this.response = responseHolder;
    }

    /**
     * code is an Integer, so a missing code prints as "null" instead of failing. The server
     * address is looked up on every call.
     */
    @Override
    public final Object a() {
        return "Response from server: " + RetryInterceptor.serverAddress(serverInfo, this.chain)
                + ", code: " + this.code + ", response: " + this.response.b;
    }
}
