package app.net;

import a1.h_2;

import m1.t_2;
import m1.z_2;

import okhttp3.internal.http.RealInterceptorChain;

import func.a_2;

public final class ProceedErrorInfo extends h_2 implements a_2 {

    public final t_2.a_2 chain;
    public final z_2 request;
    public final RetryInterceptor serverInfo;
    public final Throwable error;

    public ProceedErrorInfo(RetryInterceptor serverInfo, Throwable error, z_2 request, RealInterceptorChain chain) {
        this.serverInfo = serverInfo;
        this.error = error;
        this.request = request;
        this.chain = chain;
    }

    /**
     * The Throwable's toString gives its class plus its message. The tag and server address are
     * evaluated on every call.
     */
    @Override
    public final Object a() {
        return "Proceed error: " + this.error + ", tag: " + this.request.b() + ", serverIP: " + RetryInterceptor.serverAddress(this.serverInfo, this.chain);
    }
}
