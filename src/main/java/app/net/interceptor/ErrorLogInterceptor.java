/*
 * Passes each request on unchanged. It logs to the bigo-http error channel a null response, any
 * status other than 200, and any exception except those whose message contains "Canceled".
 */
package app.net.interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.device2.AppHelper;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ErrorLogInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Response response;

        Request request = chain.request();
        try {
            response = chain.proceed(request);
            String serverAddress = null;
            // connection() is null when this runs as an application interceptor, so the server
            // address may be logged as null.
            if (chain.connection() != null && chain.connection().route() != null) {
                serverAddress = chain.connection().route().socketAddress().toString();
            }

            if (response == null) {
                AppHelper.forwardError("bigo-http", "url=" + request.url()
                        + ", response=" + null
                        + ",serverIP:" + serverAddress);
            } else if (response.code() != HttpURLConnection.HTTP_OK) {
                AppHelper.forwardError("bigo-http", "url=" + response.request().url()
                        + ", status code=" + response.code()
                        + ",serverIP:" + serverAddress);
            }
        } catch (Exception e) {
            String errMsg = e.getMessage() == null ? "" : e.getMessage();
            if (!errMsg.contains("Canceled")) {
                AppHelper.forwardError("bigo-http", "url=" + request.url() + ", error=" + e);
            }
            // The exception is rethrown after logging, so callers still see the original failure.
            throw e;
        }
        return response;
    }
}
