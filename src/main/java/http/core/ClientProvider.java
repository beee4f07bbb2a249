/*
 * Construction sets up global state. It fills AppHelper's context and logger only when they are
 * unset and publishes a new ClientConfig through StatUtils.config. It also makes this object the
 * stats callback of both that config and the collector singleton, so the most recently created
 * provider receives the batches. Only an Application context gets the foreground tracker and the
 * network receiver.
 */
package http.core;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import app.crash.FlagPair;
import app.device2.AppHelper;
import app.httpstat.ForegroundTracker;
import app.httpstat.HttpStat;
import app.httpstat.HttpStatCallback;
import app.httpstat.HttpStatCollector;
import app.httpstat.HttpStatManager;
import app.httpstat.NetworkReceiver;
import app.httpstat.NetworkRegistrar;
import app.httpstat.StatUtils;
import app.util.encode.Base62Encoder;
import client.config.ClientConfig;
import client.config.HttpClientBuilder;
import okhttp3.OkHttpClient;

/**
 * Supplies DefaultHttpSender with its clients and user agent. Creating it installs the client
 * config that HttpClientBuilder reads (request signer, HTTP stats) and starts the HTTP stats
 * collection, whose batches come back to onStatsReady.
 */
public final class ClientProvider implements HttpStatCallback {

    /** The app's user agent, the one its crash reports also send (app/device/StatConfigBuilder). */
    public static final String USER_AGENT = "LikeeWallpaper-Android";

    public final Context context;
    public final ClientCache clients = new ClientCache();

    public ClientProvider(Context context) {
        // Prefers the application context so that a short-lived context such as an Activity is not
        // held on to.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = appContext;
        // Only the first provider sets these values; later providers leave the existing ones in
        // place.
        if (AppHelper.appContext == null) {
            AppHelper.appContext = appContext;
        }
        if (AppHelper.logger == null) {
            AppHelper.logger = new AppHelper();
        }
        ClientConfig config = new ClientConfig();
        config.context = appContext;
        config.signer = new Base62Encoder();
        config.statsCallback = this;
        // Overwritten by every new provider, so only the newest one receives batches.
        HttpStatCollector.CollectorHolder.instance.reporter = this;
        StatUtils.config = config;
        // With a context that is not an Application, for example when getApplicationContext
        // returned null, no tracker or receiver is registered.
        if (appContext instanceof Application) {
            Application application = (Application) appContext;
            application.registerActivityLifecycleCallbacks(new ForegroundTracker());
            NetworkReceiver receiver = new NetworkReceiver();
            receiver.source = HttpStatManager.ManagerHolder.instance;
            // Registration is posted, so it happens later on the handler's thread and not during
            // construction.
            StatUtils.getHandler().post(new NetworkRegistrar(receiver, application));
        }
    }

    public String getUserAgent() {
        return USER_AGENT;
    }

    /** Each batch of per-URL stats is written to the log, one block per entry. */
    @Override
    public void onStatsReady(ArrayList<HttpStat> stats) {
        for (HttpStat stat : stats) {
            // Each stat is turned into a map and printed, so an empty batch prints nothing.
            HttpStat.printStats(stat.toMap());
        }
    }

    /** The clients DefaultHttpSender builds lazily under lock. */
    public static final class ClientCache {
        public final Object lock = new Object();
        public OkHttpClient defaultClient;
        public OkHttpClient baseClient;

        public static OkHttpClient create(FlagPair flags) {
            // Builds a new client on every call; keeping one is left to the caller, through the
            // fields above.
            return HttpClientBuilder.createBuilder(flags).build();
        }
    }
}
