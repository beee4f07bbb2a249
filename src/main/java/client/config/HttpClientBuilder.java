/*
 * Builds the OkHttp client builder from the global ClientConfig in StatUtils.config and adds the
 * application and network interceptors. createBuilder throws unless that config was set first. The
 * FlagPair controls two things: active decides whether the stats interceptors are added, and
 * enabled decides whether the configured signer is passed on. Stats interceptors also need a
 * non-null stats callback. The caller builds the client from the returned builder, so more
 * settings can still be added.
 */
package client.config;

import app.crash.FlagPair;
import app.httpstat.HttpStatInterceptor;
import app.httpstat.ServerIpInterceptor;
import app.httpstat.StatUtils;
import app.net.interceptor.AppInterceptor;
import app.net.interceptor.ErrorLogInterceptor;
import app.net.interceptor.NetworkTraceInterceptor;
import app.net.interceptor.NullPointerInterceptor;
import app.net.interceptor.SecurityExceptionInterceptor;
import app.net.interceptor.BigoSignInterceptor;
import app.util.encode.Transformer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class HttpClientBuilder {

    public static boolean enableAuth = false;

    /**
     * Example with a stats callback set and flags.active true: the application chain is stats,
     * null-pointer, security-exception, app, then the interceptor that takes the tag and signer.
     * The network chain is server IP, then error log, plus network trace when the config is not
     * enabled.
     */
    public static OkHttpClient.Builder createBuilder(FlagPair flags) {
        ClientConfig config = StatUtils.config;
        boolean hasConfig = config != null;
        if (!hasConfig) {
            throw new RuntimeException("you should call init first!");
        }
        
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String tag = config.tag;
        
        ClientConfig current = StatUtils.config;
        boolean shouldAddStatsInterceptors = false;
        if (current != null && current.statsCallback != null) {
            shouldAddStatsInterceptors = true;
        }
        
        List<Interceptor> networkInterceptors = builder.networkInterceptors();
        if (shouldAddStatsInterceptors) {
            if (flags.active) {
                // OkHttp runs application interceptors in the order they are added, so this one is
                // outermost and wraps the work of every later interceptor.
                builder.addInterceptor(new HttpStatInterceptor());
                networkInterceptors.add(new ServerIpInterceptor());
            }
        }
        
        builder.addInterceptor(new NullPointerInterceptor());
        builder.addInterceptor(new SecurityExceptionInterceptor());
        builder.addInterceptor(new AppInterceptor());
        
        Transformer signer = null;
        // The configured transformer reaches BigoSignInterceptor only when flags.enabled is set;
        // otherwise it gets null.
        if (flags.enabled) {
            signer = config.signer;
        }
        builder.addInterceptor(new BigoSignInterceptor(tag, signer));
        networkInterceptors.add(new ErrorLogInterceptor());
        
        if (!StatUtils.isConfigEnabled()) {
            networkInterceptors.add(new NetworkTraceInterceptor());
        }
        
        // OkHttp uses this interval to ping HTTP/2 and web socket connections every five seconds.
        builder.pingInterval(5L, TimeUnit.SECONDS);
        
        return builder;
    }
}
