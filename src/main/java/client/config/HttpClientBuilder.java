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
import app.net.interceptor.SignInterceptor;
import app.util.encode.Transformer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import m1.w_2;

public final class HttpClientBuilder {

    public static boolean enableAuth = false;

    /**
     * Throws unless StatUtils.config was set by init.
     */
    public static w_2.b_2 createBuilder(FlagPair flags) {
        ClientConfig config = StatUtils.config;
        boolean hasConfig = config != null;
        if (!hasConfig) {
            throw new RuntimeException("you should call init first!");
        }
        
        w_2.b_2 builder = new w_2.b_2();
        String tag = config.tag;
        
        ClientConfig current = StatUtils.config;
        boolean shouldAddStatsInterceptors = false;
        if (current != null && current.statsConfig != null) {
            shouldAddStatsInterceptors = true;
        }
        
        ArrayList networkInterceptors = builder.f;
        // Stats interceptors are added only when a stats callback is configured and flags.active
        // is set. The server IP one goes to the network list.
        if (shouldAddStatsInterceptors) {
            if (flags.active) {
                builder.a(new HttpStatInterceptor());
                networkInterceptors.add(new ServerIpInterceptor());
            }
        }
        
        builder.a(new NullPointerInterceptor());
        builder.a(new SecurityExceptionInterceptor());
        builder.a(new AppInterceptor());
        
        Transformer signTransformer = null;
        // The configured transformer reaches SignInterceptor only when flags.enabled is set;
        // otherwise it gets null.
        if (flags.enabled) {
            signTransformer = config.logger;
        }
        builder.a(new SignInterceptor(tag, signTransformer));
        networkInterceptors.add(new ErrorLogInterceptor());
        
        // The trace interceptor is added only when the config check reports disabled.
        if (!StatUtils.isConfigEnabled()) {
            networkInterceptors.add(new NetworkTraceInterceptor());
        }
        
        // 5 seconds.
        builder.z = n1.c_2.d("interval", 5L, TimeUnit.SECONDS);
        
        return builder;
    }
}
