/*
 * Hands out OkHttp clients and sends blocking POST requests, building on clients cached in the
 * provider's ClientCache. The base client is created once under the cache lock with flags.enabled
 * cleared. getClient and getFastClient copy it with their own timeouts and cache the copies in
 * volatile fields, using double-checked locking on the class object. postRequest uses a separate
 * default client built from a default FlagPair. The class-object lock is shared by all instances,
 * but each instance keeps its own cached fields.
 */
package http.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import runtime.ParamChecks;

import app.crash.FlagPair;

import http.core.ClientProvider;

public final class DefaultHttpSender implements HttpSender {
    public final ClientProvider provider;
    /**
     * Volatile so that a thread reading a non-null value outside the lock also sees a fully built
     * client.
     */
    public volatile OkHttpClient client;
    public volatile OkHttpClient fastClient;

    @Override
    public final void initialize() {}

    @Override
    public final boolean isInitialized() {
        return true;
    }

    static {
        // Both media types are parsed when the class loads, so a malformed type string would fail
        // at that point.
        MediaType.get("text/plain; charset=utf-8");
        MediaType.get("image/jpeg");
    }

    public DefaultHttpSender(ClientProvider provider) {
        this.provider = provider;
    }

    @Override
    public final OkHttpClient getClient() {
        if (client == null) {
            synchronized (DefaultHttpSender.class) {
                // The second null test inside the lock stops two threads that both saw null from
                // building the client twice.
                if (client == null) {
                    OkHttpClient base = createBaseClient();
                    OkHttpClient.Builder builder = base.newBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // The read timeout is 300000 ms (five minutes) and the write timeout 45000 ms
                    // (45 s); the connect timeout stays as the base client has it.
                    builder.readTimeout(300000L, unit);
                    builder.writeTimeout(45000L, unit);
                    OkHttpClient client = builder.build();
                    this.client = client;
                }
            }
        }
        
        OkHttpClient result = client;
        ParamChecks.checkNotNull(result);
        return result;
    }

    @Override
    public final Response postRequest(String url, RequestBody body) throws IOException {
        ParamChecks.checkArg("url", url);
        
        // An unparsable url does not throw here; SafeRequestBuilder swaps in its placeholder
        // address instead.
        Request.Builder reqBuilder = new SafeRequestBuilder().url(url);
        reqBuilder.method("POST", body);
        
        String userAgent = provider.getUserAgent();
        reqBuilder.addHeader("User-Agent", userAgent);
        
        Request request = reqBuilder.build();
        ClientProvider.ClientCache clients = provider.clients;
        OkHttpClient clientInstance;
        
        synchronized (clients.lock) {
            // The default client is built on first use under the provider's lock with a default
            // FlagPair, unlike the base client.
            if (clients.defaultClient == null) {
                FlagPair flags = new FlagPair();
                clients.defaultClient = ClientProvider.ClientCache.create(flags);
            }
            clientInstance = clients.defaultClient;
            ParamChecks.checkNotNull(clientInstance);
        }
        
        // execute() blocks the calling thread until the response arrives; the caller must close
        // the returned Response.
        return clientInstance.newCall(request).execute();
    }

    @Override
    public final OkHttpClient getFastClient() {
        if (fastClient == null) {
            synchronized (DefaultHttpSender.class) {
                if (fastClient == null) {
                    OkHttpClient base = createBaseClient();
                    OkHttpClient.Builder builder = base.newBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // Connect, read and write are all 15000 ms (15 s), replacing the base client's
                    // values.
                    builder.connectTimeout(15000L, unit);
                    builder.readTimeout(15000L, unit);
                    builder.writeTimeout(15000L, unit);
                    OkHttpClient client = builder.build();
                    fastClient = client;
                }
            }
        }
        
        OkHttpClient result = fastClient;
        ParamChecks.checkNotNull(result);
        return result;
    }

    @Override
    public final OkHttpClient createBaseClient() {
        ClientProvider.ClientCache clients = provider.clients;
        synchronized (clients.lock) {
            // Built at most once per ClientCache; later calls, including those from getClient and
            // getFastClient, return the same instance.
            if (clients.baseClient == null) {
                FlagPair flags = new FlagPair();
                flags.enabled = false;
                clients.baseClient = ClientProvider.ClientCache.create(flags);
            }
            OkHttpClient baseClient = clients.baseClient;
            ParamChecks.checkNotNull(baseClient);
            return baseClient;
        }
    }
}
