/*
 * Builds a log line for a server response on demand, from the RetryInterceptor's server address
 * for the chain, the status code and the held response.
 */
package app.net;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import okhttp3.Interceptor;

public final class ResponseInfo extends Lambda<String> implements Function0<String> {

    public final Integer code;
    public final Interceptor.Chain chain;
    public final RetryInterceptor interceptor;
    public final Ref.ObjectRef response;

    public ResponseInfo(RetryInterceptor interceptor, Interceptor.Chain chain, Integer code, Ref.ObjectRef responseHolder) {
        super(0);
        this.interceptor = interceptor;
        this.chain = chain;
        this.code = code;
        this.response = responseHolder;
    }

    @Override
    public final String invoke() {
        // response.element is read at call time, so the text shows whatever the holder contains
        // then; a null element prints as "null".
        return "Response from server: " + interceptor.serverAddress(this.chain)
                + ", code: " + this.code + ", response: " + this.response.element;
    }
}
