package app.net.interceptor;

import java.io.IOException;

import app.device2.AppHelper;
import app.httpstat.StatUtils;
import m1.Interceptor;
import m1.Protocol;
import m1.Request;
import m1.Response;
import p1.RealConnection;

import okhttp3.internal.http.RealInterceptorChain;

/**
 * Logs the connection used for each request and the failures.
 */
public final class NetworkTraceInterceptor implements Interceptor {

    /**
     * Logs only while StatUtils.isConfigEnabled() is false, both before proceeding and on failure.
     */
    @Override
    public final Response intercept(RealInterceptorChain chain) throws IOException {
        Request request = chain.request();
        String rawUrl = request.url.url;
        if (!StatUtils.isConfigEnabled()) {
            String clientIp = null;
            // The connection or its parts may be null; missing host and protocol print as "null",
            // a missing local address as "".
            if (chain.connection() != null && ((RealConnection) chain.connection()).route != null) {
                clientIp = "" + ((RealConnection) chain.connection()).route.inetSocketAddress;
            }
            Protocol protocol = chain.connection() != null ? ((RealConnection) chain.connection()).protocol : null;
            String localSocketAddress = "";
            if (chain.connection() != null && ((RealConnection) chain.connection()).socket != null
                    && ((RealConnection) chain.connection()).socket.getLocalSocketAddress() != null) {
                localSocketAddress = ((RealConnection) chain.connection()).socket.getLocalSocketAddress().toString();
            }
            String trace = "--> networking " + rawUrl + " (" +
                    "host:" + clientIp + ") " + protocol + " - " + localSocketAddress;
            AppHelper.forwardInfo("bigo-http", trace);
        }
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            if (!StatUtils.isConfigEnabled()) {
                String serverIp = null;
                String protocol = null;
                if (chain.connection() != null) {
                    protocol = ((RealConnection) chain.connection()).protocol.protocol;
                    if (((RealConnection) chain.connection()).route != null) {
                        serverIp = "" + ((RealConnection) chain.connection()).route.inetSocketAddress.getAddress();
                    }
                }
                AppHelper.forwardInfo("bigo-http", "--> "
                        + ",ErrorMessage:" + e.getMessage()
                        + ",url:" + rawUrl
                        + ",(serIP:" + serverIp + ",clientIp:0.0.0.0)"
                        + ",protocol:" + protocol
                );
            }
            // The same exception is rethrown, so callers still see the original failure type.
            throw e;
        }
    }
}
