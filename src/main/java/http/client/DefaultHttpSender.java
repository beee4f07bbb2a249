package http.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import m1.a0_2;
import m1.d0_2;
import m1.r_2;
import m1.u;
import m1.w_2;
import m1.y_2;
import m1.z_2;

import runtime.ParamChecks;

import app.crash.FlagPair;

import kotlin.Unit;

import http.core.ClientProvider;

/**
 * Clients are built lazily with double-checked locking on the class. Volatile fields let threads
 * that skip the lock see a fully built client.
 */
public final class DefaultHttpSender implements HttpSender {
    public final ClientProvider holder;
    public volatile w_2 client;
    public volatile w_2 fastClient;

    @Override
    public final void init() {}

    @Override
    public final boolean isInitialized() {
        return true;
    }

    static {
        u.b("text/plain; charset=utf-8");
        u.b("image/jpeg");
    }

    public DefaultHttpSender(ClientProvider holder) {
        this.holder = holder;
    }

    @Override
    public final w_2 getClient() {
        if (client == null) {
            synchronized (DefaultHttpSender.class) {
                Unit marker;
                if (client == null) {
                    // Both derived clients start from the same shared base client and differ only
                    // in the time values set below.
                    w_2 base = createBaseClient();
                    w_2.b_2 builder = new w_2.b_2(base);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // 300000 ms is five minutes and 45000 ms is 45 seconds.
                    builder.c(300000L, unit);
                    builder.d(45000L, unit);
                    w_2 client = new w_2(builder);
                    this.client = client;
                }
                marker = Unit.INSTANCE;
            }
        }
        
        w_2 result = client;
        ParamChecks.checkNotNull(result);
        return result;
    }

    @Override
    public final d0_2 postRequest(String url, a0_2 body) throws IOException {
        ParamChecks.checkArg("url", url);
        
        z_2.a_2 reqBuilder = new SafeRequestBuilder().d(url);
        reqBuilder.b("POST", body);
        
        // Every POST carries the provider's User-Agent.
        String userAgent = holder.getUserAgent();
        r_2.a_2 headers = reqBuilder.c;
        r_2.a("User-Agent");
        r_2.b(userAgent, "User-Agent");
        headers.a("User-Agent", userAgent);
        
        z_2 request = reqBuilder.a();
        ClientProvider.ClientCache clientHolder = holder.clients;
        w_2 clientInstance;
        
        synchronized (clientHolder.lock) {
            // The default client is built on first use under the holder's lock with a default
            // FlagPair, unlike the base client.
            if (clientHolder.defaultClient == null) {
                FlagPair flags = new FlagPair();
                clientHolder.defaultClient = ClientProvider.ClientCache.create(flags);
            }
            clientInstance = clientHolder.defaultClient;
            ParamChecks.checkNotNull(clientInstance);
        }
        
        return y_2.d(clientInstance, request, false).b();
    }

    @Override
    public final w_2 getFastClient() {
        if (fastClient == null) {
            synchronized (DefaultHttpSender.class) {
                Unit marker;
                if (fastClient == null) {
                    w_2 base = createBaseClient();
                    w_2.b_2 builder = new w_2.b_2(base);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // All three values are 15000 ms, fifteen seconds each.
                    builder.b(15000L, unit);
                    builder.c(15000L, unit);
                    builder.d(15000L, unit);
                    w_2 client = new w_2(builder);
                    fastClient = client;
                }
                marker = Unit.INSTANCE;
            }
        }
        
        w_2 result = fastClient;
        ParamChecks.checkNotNull(result);
        return result;
    }

    @Override
    public final w_2 createBaseClient() {
        ClientProvider.ClientCache clientHolder = holder.clients;
        synchronized (clientHolder.lock) {
            if (clientHolder.baseClient == null) {
                FlagPair flags = new FlagPair();
                // The base client is created with enabled cleared, once, and shared by every
                // client derived from it.
                flags.enabled = false;
                clientHolder.baseClient = ClientProvider.ClientCache.create(flags);
            }
            w_2 baseClient = clientHolder.baseClient;
            ParamChecks.checkNotNull(baseClient);
            return baseClient;
        }
    }
}
