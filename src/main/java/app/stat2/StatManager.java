package app.stat2;

import a1.Intrinsics;

import android.content.Context;

import app.module.AppContext;
import app.util.ChannelProvider;
import app.endpoint.BaseUris;
import app.httpstat.StatUtils;
import app.stats.packer.YyDataPacker;
import app.task.DelayedTask;
import app.toast.ActivityLifecycleTracker;
import r0.d_2;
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

    public static final d_2 httpStatEnabled = new d_2<>(TrueSupplier.INSTANCE);

    public static final d_2 statEventId = new d_2<>(StatEventIdSupplier.INSTANCE);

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
        Intrinsics.f("ctx", ctx);

        // Once a client exists, later calls return without building anything.
        if (statClient != null) return;

        boolean enabled = FeatureFlags.enabled;
        HttpSender.Builder httpV1 = new HttpSender.Builder();
        httpV1.url = "https://stats.example/y.gif";
        httpV1.dns = new DnsResolver();

        // When true, events are split: httpStat gets every id except statEventId and disabledStat
        // gets only that id, so each event goes to exactly one sender.
        if ((Boolean) httpStatEnabled.a()) {
            httpV1.eventFilter = NotStatEventPredicate.INSTANCE;
            HttpSender.Builder httpV2 = new HttpSender.Builder();
            httpV2.url = "https://stats.example/y.gif";
            httpV2.dns = new DnsResolver();
            httpV2.eventFilter = StatEventPredicate.INSTANCE;
            disabledStat = new DisabledHttpStat(httpV2);
        }
        // Without the split, httpStat carries every event with no filter.
        httpStat = new HttpSender(httpV1);

        Config.a_2 builder = new Config.a_2();
        builder.a = 105;
        String channel = ChannelProvider.getProcessName();
        // A null channel is stored as "".
        builder.b = channel == null ? "" : channel;
        builder.c = statLock;
        builder.h = new StatInfoProviderImpl();
        builder.f = new YyDataPacker();
        // Senders are added in order httpStat then disabledStat; a null one is skipped.
        HttpSender tmp = StatManager.httpStat;
        if (tmp != null) {
            builder.g.add(tmp);
        }
        DisabledHttpStat disabled = StatManager.disabledStat;
        if (disabled != null) {
            builder.g.add(disabled);
        }
        builder.e = new StatUtils();
        final Config config = new Config(builder, null);

        // Assigned before the lifecycle tracker is registered, so the tracker callbacks find a
        // client.
        statClient = new StatClient(ctx, config);

        AppExecutors.f().d(1, new DelayedTask(2));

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
