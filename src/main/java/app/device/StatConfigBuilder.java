package app.device;

import android.os.Build;

import app.crash.CrashConfig;
import app.crash.FlagPair;
import app.crash.NativeSettings;
import app.httpstat.StatUtils;
import app.stats.StatsInstaller;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * BUILD_CONFIG fills the crash config builder; FOLD is a log message.
 */
public final class StatConfigBuilder implements Function1 {
    public static final Function0<String> FOLD = () -> "Read deviceId from SharedPreference is null";

    public static final StatConfigBuilder BUILD_CONFIG = new StatConfigBuilder();

    @Override
    public Object invoke(Object builder) {
        CrashConfig.Builder builder1 = (CrashConfig.Builder) builder;
        Intrinsics.checkNotNullParameter(builder1, "$this$build");
        builder1.appId = 105;
        builder1.userAgent = "LikeeWallpaper-Android";
        builder1.uploadUrlPrefix = "";
        builder1.mediaSdkVersion = "1.0";
        builder1.sessionTime = StatsInstaller.lastReportTime;
        // The second flag is false only on API level 29.
        builder1.crashFlags = new FlagPair(true, Build.VERSION.SDK_INT != 29);
        builder1.nativeConfig = new NativeSettings(
                true,
                10,
                new String[]{".*Nerv.*", "^statistics-data-looper$"},
                new String[0]
        );
        builder1.callback = new StatUtils();
        builder1.deferConfigProvider = new StatUtils();
        return Unit.INSTANCE;
    }
}
