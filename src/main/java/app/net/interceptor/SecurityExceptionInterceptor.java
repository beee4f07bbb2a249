/*
 * Turns a SecurityException from the rest of the chain into an IOException when it reports the
 * missing INTERNET permission, and rethrows any other SecurityException.
 */
package app.net.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class SecurityExceptionInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (SecurityException e) {
            e.printStackTrace();
            // The missing-permission error is rethrown as an IOException
            String errorMessage = e.getMessage();
            // A null or empty message skips the check, so the original exception is rethrown.
            if (!TextUtils.isEmpty(errorMessage)
                    && errorMessage.contains("Permission denied (missing INTERNET permission?)")) {
                throw new IOException(errorMessage);
            } else {
                throw e;
            }
        }
        return response;
    }
}
