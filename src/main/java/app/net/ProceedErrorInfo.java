/*
 * Holds what is needed to describe a failed proceed call and builds the text only when invoke
 * runs: the error, the request's tag and the server address that the RetryInterceptor gives for
 * the chain.
 */
package app.net;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Interceptor;
import okhttp3.Request;

public final class ProceedErrorInfo extends Lambda<String> implements Function0<String> {

    public final Interceptor.Chain chain;
    public final Request request;
    public final RetryInterceptor interceptor;
    public final Throwable error;

    public ProceedErrorInfo(RetryInterceptor interceptor, Throwable error, Request request, Interceptor.Chain chain) {
        // Arity 0: invoke takes no arguments.
        super(0);
        this.interceptor = interceptor;
        this.error = error;
        this.request = request;
        this.chain = chain;
    }

    @Override
    public final String invoke() {
        return "Proceed error: " + this.error + ", tag: " + this.request.tag() + ", serverIP: " + this.interceptor.serverAddress(this.chain);
    }
}
