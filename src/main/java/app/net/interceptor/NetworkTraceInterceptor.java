/*
 * Logs an info line describing the connection before each request, and another line when the
 * request throws. Both lines are written only while StatUtils.isConfigEnabled() returns false. The
 * request is passed on unchanged, and exceptions are rethrown after logging.
 */
package app.net.interceptor;

import java.io.IOException;

import app.device2.AppHelper;
import app.httpstat.StatUtils;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the connection used for each request and the failures.
 */
public final class NetworkTraceInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String rawUrl = request.url().toString();
        if (!StatUtils.isConfigEnabled()) {
            String serverAddress = null;
            if (chain.connection() != null && chain.connection().route() != null) {
                // Concatenating with "" turns the socket address, host and port, into text. It
                // stays null when there is no connection or route.
                serverAddress = "" + chain.connection().route().socketAddress();
            }
            Protocol protocol = chain.connection() != null ? chain.connection().protocol() : null;
            String localSocketAddress = "";
            if (chain.connection() != null && chain.connection().socket() != null
                    && chain.connection().socket().getLocalSocketAddress() != null) {
                localSocketAddress = chain.connection().socket().getLocalSocketAddress().toString();
            }
            // The trace lists the URL, then the host address, the protocol and the local socket
            // address. Missing values print as "null", or as an empty local address.
            String trace = "--> networking " + rawUrl + " (" +
                    "host:" + serverAddress + ") " + protocol + " - " + localSocketAddress;
            AppHelper.forwardInfo("bigo-http", trace);
        }
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            if (!StatUtils.isConfigEnabled()) {
                String serverIp = null;
                String protocol = null;
                if (chain.connection() != null) {
                    protocol = chain.connection().protocol().toString();
                    if (chain.connection().route() != null) {
                        // Unlike the pre-request trace, this logs only the IP via getAddress(),
                        // without the port. clientIp is always written as 0.0.0.0.
                        serverIp = "" + chain.connection().route().socketAddress().getAddress();
                    }
                }
                AppHelper.forwardInfo("bigo-http", "--> "
                        + ",ErrorMessage:" + e.getMessage()
                        + ",url:" + rawUrl
                        + ",(serIP:" + serverIp + ",clientIp:0.0.0.0)"
                        + ",protocol:" + protocol
                );
            }
            throw e;
        }
    }
}
