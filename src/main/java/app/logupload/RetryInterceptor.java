/*
 * Gives each call through the client one extra attempt when the first throws an IOException whose
 * message lacks "Canceled"; cancelled calls and a second failure propagate to the caller.
 */
package app.logupload;

import android.util.Pair;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Response response;
        Request request = chain.request();
        try {
            response = chain.proceed(request);
        } catch (IOException exception) {
            String message = exception.getMessage() == null ? "" : exception.getMessage();
            // The test is case-sensitive, and a null message counts as "" and is retried.
            if (!message.contains("Canceled") && request != null) {
                Response retryResponse = chain.proceed(request);
                Pair<Request, Response> pair = Pair.create(request, retryResponse);
                response = pair != null ? pair.second : null;
            } else {
                throw exception;
            }
        }
        return response;
    }
}
