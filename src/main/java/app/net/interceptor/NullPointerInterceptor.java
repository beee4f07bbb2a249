/*
 * Catches NullPointerExceptions thrown further down the chain and decides how they leave the
 * interceptor. With the stat config disabled, each one becomes a RuntimeException naming the URL.
 * Otherwise only recognized messages become IOException, the type OkHttp reports as a call
 * failure, and everything else is rethrown unchanged.
 */
package app.net.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import app.httpstat.StatUtils;
import okhttp3.Interceptor;
import okhttp3.Response;

public final class NullPointerInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (!StatUtils.isConfigEnabled()) {
                // The RuntimeException keeps the NPE as its cause, so the original stack trace
                // stays available.
                throw new RuntimeException("NPE when req: " + chain.request().url(), e);
            } else {
                // Known null pointer errors inside the HTTP stack are rethrown as an IOException
                String errorMessage = e.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    // Two spellings of the same message are accepted, with and without quotes
                    // around the method signature.
                    if (errorMessage.contains("Attempt to invoke virtual method java.net.Proxy$Type java.net.Proxy.type() on a null object reference")
                            || errorMessage.contains("Attempt to invoke virtual method 'java.net.Proxy$Type java.net.Proxy.type()' on a null object reference")) {
                        throw new IOException(errorMessage);
                    } else if (errorMessage.contains("Attempt to invoke a virtual method on a null object reference")) {
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        StackTraceElement stackTraceElement = stackTrace[0];
                        if (stackTraceElement != null) {
                            // Only an NPE whose top stack frame has exactly this file name and
                            // line number is converted. Any other location is rethrown as is.
                            if (("RetryAndFollowUpInterceptor.java").equals(stackTraceElement.getFileName()) && 1282 == stackTraceElement.getLineNumber()) {
                                throw new IOException(errorMessage);
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
        return response;
    }
}
