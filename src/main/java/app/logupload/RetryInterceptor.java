package app.logupload;

import android.util.Pair;

import java.io.IOException;

import m1.d0_2;
import m1.t_2;
import m1.z_2;

import okhttp3.internal.http.RealInterceptorChain;

/**
 * Retries a failed request once, unless the failure message contains "Canceled".
 */
public final class RetryInterceptor implements t_2 {
    @Override
    public final d0_2 a(RealInterceptorChain chain) throws IOException {
        d0_2 isSuccessful;
        z_2 request = chain.request();
        try {
            isSuccessful = chain.proceed(request);
        } catch (IOException exception) {
            // A null message counts as empty, so it is retried. If the second attempt fails, that
            // exception propagates.
            String message = exception.getMessage() == null ? "" : exception.getMessage();
            if (!message.contains("Canceled") && request != null) {
                d0_2 proceed = chain.proceed(request);
                Pair<z_2, d0_2> pair = Pair.create(request, proceed);
                isSuccessful = pair != null ? pair.second : null;
            } else {
                throw exception;
            }
        }
        return isSuccessful;
    }
}
