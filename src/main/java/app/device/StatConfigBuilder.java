package app.device;

import a1.Intrinsics;
import a1.Lambda;

import android.os.Build;

import app.crash.CrashConfig;
import app.crash.FlagPair;
import app.crash.NativeSettings;
import app.httpstat.StatUtils;
import app.stats.StatsInstaller;

import r0.Unit;

import app.context.CombinedContext;
import app.context.ContinuationInterceptor;
import app.context.CoroutineContext;
import app.context.EmptyCoroutineContext;

import func.Function0;
import func.Function1;
import func.Function2;

/**
 * One class backs three singletons; which invoke runs depends on how many arguments the caller
 * passes.
 */
public final class StatConfigBuilder extends Lambda implements Function0, Function1, Function2 {
    public static final StatConfigBuilder FOLD = new StatConfigBuilder();

    public static final StatConfigBuilder COMBINE = new StatConfigBuilder();

    public static final StatConfigBuilder BUILD_CONFIG = new StatConfigBuilder();

    @Override
    public Object invoke(Object acc, Object element) {
        CoroutineContext acc1 = (CoroutineContext) acc;
        CoroutineContext.Element result = (CoroutineContext.Element) element;
        Intrinsics.f("acc", acc1);
        Intrinsics.f("element", result);
        CoroutineContext left = acc1.minusKey(result.getKey());
        // Nothing else left, so the element alone is the result.
        if (left == EmptyCoroutineContext.INSTANCE) {
            return result;
        }
        ContinuationInterceptor.Key key = ContinuationInterceptor.Key.a;
        ContinuationInterceptor interceptor = left.get(key);
        if (interceptor == null) {
            return new CombinedContext(result, left);
        }
        else {
            // E.g. acc {A, interceptor} plus B gives CombinedContext(interceptor,
            // CombinedContext(B, A)).
            CoroutineContext left2 = left.minusKey(key);
            if (left2 == EmptyCoroutineContext.INSTANCE) {
                return new CombinedContext(interceptor, result);
            }
            else {
                return new CombinedContext(interceptor, new CombinedContext(result, left2));
            }
        }
    }

    @Override
    public Object invoke() {
        return "Read deviceId from SharedPreference is null";
    }

    @Override
    public Object invoke(Object builder) {
        CrashConfig.Builder builder1 = (CrashConfig.Builder) builder;
        Intrinsics.f("$this$build", builder1);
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
