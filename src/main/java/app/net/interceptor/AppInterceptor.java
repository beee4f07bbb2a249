/*
 * OkHttp interceptor that forwards the request as it came and returns the downstream response.
 */
package app.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The app's own slot in the client's interceptor list; nothing in the app adds to the request
 * here, so it passes the request on unchanged.
 */
public final class AppInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
