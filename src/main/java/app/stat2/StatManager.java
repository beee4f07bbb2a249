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
     * volatile so a client set by init() is seen by other threads.
     */
    public static volatile StatClient statClient;
    public static HttpSender httpStat;
    public static DisabledHttpStat disabledStat;
    public static final BaseUris statLock = new BaseUris();

    public static final Lazy<Boolean> httpStatEnabled = LazyKt.lazy(TrueSupplier.INSTANCE);

    public static final Lazy<String> statEventId = LazyKt.lazy(StatEventIdSupplier.INSTANCE);

    /**
     * Throws if init() has not yet assigned statClient.
     */
    public static StatClient getStatClient() {
        if (statClient == null) {
            boolean enabled = FeatureFlags.enabled;
        }
        StatClient client = statClient;
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statClient");
            throw null;
        }
        return client;
    }

    public static void init(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        // Once a client exists, later calls return without building anything.
        if (statClient != null) return;

        boolean enabled = FeatureFlags.enabled;
        // The HTTP-DNS cache behind DnsResolver opens its prefs through AppHelper.appContext.
        if (AppHelper.appContext == null) {
            AppHelper.appContext = ctx.getApplicationContext();
        }
        HttpSender.HttpSenderBuilder httpV1 = new HttpSender.HttpSenderBuilder();
        httpV1.yyUrl = "https://stats.example/y.gif";
        httpV1.dns = new DnsResolver();

        // When true, events are split: httpStat gets every id except statEventId and disabledStat
        // gets only that id, so each event goes to exactly one sender.
        if (httpStatEnabled.getValue()) {
            httpV1.eventFilter = NotStatEventPredicate.INSTANCE;
            HttpSender.HttpSenderBuilder httpV2 = new HttpSender.HttpSenderBuilder();
            httpV2.yyUrl = "https://stats.example/y.gif";
            httpV2.dns = new DnsResolver();
            httpV2.eventFilter = StatEventPredicate.INSTANCE;
            disabledStat = new DisabledHttpStat(httpV2);
        }
        // Without the split, httpStat carries every event with no filter.
        httpStat = new HttpSender(httpV1);

        Config.Builder builder = new Config.Builder();
        builder.appKey = 105;
        String channel = ProcessNameProvider.getProcessName();
        // A null channel is stored as "".
        builder.processName = channel == null ? "" : channel;
        builder.baseUri = statLock;
        builder.infoProvider = new StatInfoProviderImpl();
        builder.dataPacker = new YyDataPacker();
        // Senders are added in order httpStat then disabledStat; a null one is skipped.
        HttpSender tmp = StatManager.httpStat;
        if (tmp != null) {
            builder.senders.add(tmp);
        }
        DisabledHttpStat disabled = StatManager.disabledStat;
        if (disabled != null) {
            builder.senders.add(disabled);
        }
        builder.logger = new StatLogger();
        final Config config = new Config(builder);

        // Assigned before the lifecycle tracker is registered, so the tracker callbacks find a
        // client.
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
                client.appLifeChange(false);
            }

            @Override
            public final void onFirstActivityStarted() {
                StatClient client = StatManager.statClient;
                if (client == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statClient");
                    throw null;
                }
                client.appLifeChange(true);
            }
        });
    }
}
