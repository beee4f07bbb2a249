/*
 * Builds the process-wide stat client once and keeps it in static fields. init(Context) creates
 * the HTTP senders and assembles the SDK config with the info provider, data packer and logger. It
 * then creates the StatClient and registers activity callbacks that report foreground and
 * background changes. getStatClient() must be called only after init, or it throws.
 */
package app.stat2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.device2.AppHelper;
import app.module.AppContext;
import app.util.ProcessNameProvider;
import app.endpoint.BaseUris;
import app.stats.packer.YyDataPacker;
import app.task.DelayedTask;
import app.toast.ActivityLifecycleTracker;
import stat.http.HttpSender;
import v4.FeatureFlags;

import sg.bigo.core.task.AppExecutors;
import sg.bigo.sdk.stat.StatClient;
import sg.bigo.sdk.stat.config.Config;

public final class StatManager {

    /**
     * Volatile, so a client assigned in init is seen by threads that later call getStatClient or
     * run the lifecycle callbacks.
     */
    public static volatile StatClient statClient;
    public static HttpSender httpStat;
    public static DisabledHttpStat disabledStat;
    public static final BaseUris baseUris = new BaseUris();

    /**
     * Always true because TrueSupplier returns TRUE, so init always builds the second,
     * event-filtered sender.
     */
    public static final Lazy<Boolean> httpStatEnabled = LazyKt.lazy(TrueSupplier.INSTANCE);

    public static final Lazy<String> statEventId = LazyKt.lazy(StatEventIdSupplier.INSTANCE);

    public static StatClient getStatClient() {
        if (statClient == null) {
            boolean enabled = FeatureFlags.enabled;
        }
        StatClient client = statClient;
        if (client == null) {
            // Throws UninitializedPropertyAccessException when init has not yet assigned the
            // client.
            Intrinsics.throwUninitializedPropertyAccessException("statClient");
            throw null;
        }
        return client;
    }

    public static void init(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        // Returns early once a client exists, so repeated calls keep the first senders and config.
        if (statClient != null) return;

        boolean enabled = FeatureFlags.enabled;
        // The HTTP-DNS cache behind DnsResolver opens its prefs through AppHelper.appContext.
        if (AppHelper.appContext == null) {
            AppHelper.appContext = ctx.getApplicationContext();
        }
        HttpSender.HttpSenderBuilder httpBuilder = new HttpSender.HttpSenderBuilder();
        httpBuilder.yyUrl = "https://stats.example/y.gif";
        httpBuilder.dns = new DnsResolver();

        // The two filters are complements: the main sender drops the statEventId event and
        // DisabledHttpStat takes only that event. Each event id therefore matches exactly one of
        // the two filters.
        if (httpStatEnabled.getValue()) {
            httpBuilder.eventFilter = NotStatEventPredicate.INSTANCE;
            HttpSender.HttpSenderBuilder disabledBuilder = new HttpSender.HttpSenderBuilder();
            disabledBuilder.yyUrl = "https://stats.example/y.gif";
            disabledBuilder.dns = new DnsResolver();
            disabledBuilder.eventFilter = StatEventPredicate.INSTANCE;
            disabledStat = new DisabledHttpStat(disabledBuilder);
        }
        httpStat = new HttpSender(httpBuilder);

        Config.Builder builder = new Config.Builder();
        builder.appKey = 105;
        String processName = ProcessNameProvider.getProcessName();
        // A null processName is stored as "".
        builder.processName = processName == null ? "" : processName;
        builder.baseUri = baseUris;
        builder.infoProvider = new StatInfoProviderImpl();
        builder.dataPacker = new YyDataPacker();
        // Senders are added in order: the main sender first, then the filtered one when it exists.
        HttpSender http = StatManager.httpStat;
        if (http != null) {
            builder.senders.add(http);
        }
        DisabledHttpStat disabled = StatManager.disabledStat;
        if (disabled != null) {
            builder.senders.add(disabled);
        }
        builder.logger = new StatLogger();
        final Config config = new Config(builder);

        // The client is assigned before the lifecycle callbacks are registered, so they find it
        // non-null.
        statClient = new StatClient(ctx, config);

        AppExecutors.get().execute(1, new DelayedTask(2));

        AppContext.registerActivityCallbacks(new ActivityLifecycleTracker() {
            @Override
            public final void onAllActivitiesStopped() {
                StatClient client = StatManager.statClient;
                if (client == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statClient");
                    throw null;
                }
                // Reports the app leaving the foreground once every activity has stopped.
                client.appLifeChange(false);
            }

            @Override
            public final void onFirstActivityStarted() {
                StatClient client = StatManager.statClient;
                if (client == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statClient");
                    throw null;
                }
                // Reports the app entering the foreground when the first activity starts.
                client.appLifeChange(true);
            }
        });
    }
}
