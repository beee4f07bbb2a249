/*
 * Fills a crash-reporting config builder with fixed app values, the process start time, native
 * thread settings and stat callbacks. It is used as a Kotlin builder lambda that receives the
 * builder as its argument.
 */
package app.device;

import android.os.Build;

import app.crash.CrashConfig;
import app.crash.FlagPair;
import app.crash.NativeSettings;
import app.httpstat.StatUtils;
import app.stats.StatsInstaller;
import http.core.ClientProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * BUILD_CONFIG fills the crash config builder; NULL_DEVICE_ID_LOG is a log message.
 */
public final class StatConfigBuilder implements Function1 {
    public static final Function0<String> NULL_DEVICE_ID_LOG = () -> "Read deviceId from SharedPreference is null";

    public static final StatConfigBuilder BUILD_CONFIG = new StatConfigBuilder();

    @Override
    public Object invoke(Object arg) {
        CrashConfig.Builder builder = (CrashConfig.Builder) arg;
        Intrinsics.checkNotNullParameter(builder, "$this$build");
        builder.appId = 105;
        builder.userAgent = ClientProvider.USER_AGENT;
        builder.uploadUrlPrefix = "";
        builder.mediaSdkVersion = "1.0";
        builder.sessionTime = StatsInstaller.processStartTime;
        // The second flag is true on every SDK level except Android 10 (Q, API 29); the first flag
        // is always true.
        builder.crashFlags = new FlagPair(true, Build.VERSION.SDK_INT != Build.VERSION_CODES.Q);
        builder.nativeConfig = new NativeSettings(
                true,
                10,
                new String[]{".*Nerv.*", "^statistics-data-looper$"},
                new String[0]
        );
        // Two separate StatUtils instances serve as the callback and as the defer-config provider.
        builder.callback = new StatUtils();
        builder.deferConfigProvider = new StatUtils();
        // The lambda's result carries no data; all of its work is done on the builder.
        return Unit.INSTANCE;
    }
}
