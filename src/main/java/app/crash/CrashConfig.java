/*
 * Immutable crash-reporting settings, built by ConfigFactory.build from a mutable Builder. build
 * makes a Builder with defaults and passes it to StatConfigBuilder.BUILD_CONFIG to be filled in.
 * It then checks that six required values were set and copies every Builder field into the
 * constructor. Builder fields that are final are fixed defaults that the filling step cannot
 * change.
 */
package app.crash;

import app.device.StatConfigBuilder;
import app.device2.AppHelper;

/**
 * The fields cannot be reassigned, but javaFlags and crashFlags point to FlagPair objects whose
 * public fields are mutable, so those flags can still change after construction.
 */
public final class CrashConfig {
    public final int appId;
    public final String userAgent, uploadUrlPrefix, mediaSdkVersion;

    public final long sessionTime;
    public final int maxEntries;
    public final boolean debugEnabled;
    public final FlagPair javaFlags;
    public final NativeSettings nativeConfig;
    public final FlagPair crashFlags;
    public final AppHelper extras;
    public final ReportSink callback;
    public final DeferConfigProvider deferConfigProvider;
    public final boolean exitInfoEnabled;

    public CrashConfig(int appId, String userAgent, String uploadUrlPrefix, String mediaSdkVersion, long sessionTime, int maxEntries, boolean debugEnabled, FlagPair javaFlags, NativeSettings nativeConfig, FlagPair crashFlags, AppHelper extras, ReportSink callback, DeferConfigProvider deferConfigProvider, boolean exitInfoEnabled) {
        this.appId = appId;
        this.userAgent = userAgent;
        this.uploadUrlPrefix = uploadUrlPrefix;
        this.mediaSdkVersion = mediaSdkVersion;
        this.sessionTime = sessionTime;
        this.maxEntries = maxEntries;
        this.debugEnabled = debugEnabled;
        this.javaFlags = javaFlags;
        this.nativeConfig = nativeConfig;
        this.crashFlags = crashFlags;
        this.extras = extras;
        this.callback = callback;
        this.deferConfigProvider = deferConfigProvider;
        this.exitInfoEnabled = exitInfoEnabled;
    }

    public static final class ConfigFactory {

        public static CrashConfig build() {
            Builder builder = new Builder();
            // The builder's final fields cannot change here, so maxEntries stays 32 and
            // debugEnabled and exitInfoEnabled stay true.
            StatConfigBuilder.BUILD_CONFIG.invoke(builder);
            // appId is an Integer on the builder so that null can mean "not set"; it is unboxed to
            // int only after the null check below.
            Integer appId = builder.appId;
            // Only these six values are required. sessionTime falls back to 0, and the flag and
            // native settings fall back to the Builder defaults, so none of them is checked here.
            if (appId == null || builder.userAgent == null || builder.uploadUrlPrefix == null || builder.mediaSdkVersion == null || builder.callback == null || builder.deferConfigProvider == null) {
                throw new IllegalArgumentException("must specify appId & userAgent & uploadUrlPrefix & mediaSdkVersion & callback & deferConfigProvider");
            }
            // Arguments are positional, in the order of the config's fields.
            return new CrashConfig(appId, builder.userAgent, builder.uploadUrlPrefix, builder.mediaSdkVersion, builder.sessionTime, builder.maxEntries, builder.debugEnabled, builder.javaFlags, builder.nativeConfig, builder.crashFlags, builder.extras, builder.callback, builder.deferConfigProvider, builder.exitInfoEnabled);
        }
    }

    public static final class Builder {
        /**
         * Boxed so that an unset id stays null and fails the check in build instead of passing as
         * 0.
         */
        public Integer appId;
        public String userAgent, uploadUrlPrefix, mediaSdkVersion;
        /**
         * Primitive, so it is 0 when the filling step never sets it.
         */
        public long sessionTime;
        public final int maxEntries = 32;
        public final boolean debugEnabled = true;
        public final boolean exitInfoEnabled = true;
        /**
         * Final, so javaFlags is always (false, false) in configs made by build.
         */
        public final FlagPair javaFlags = new FlagPair(false, false);
        /**
         * Default native settings dump no other threads, with limit 0, no thread whitelist and no extra
         * report keys.
         */
        public NativeSettings nativeConfig = new NativeSettings(false, 0, new String[0], new String[0]);
        /**
         * Both true by default. In CrashPlugin init, enabled turns on xCrash ANR handling and
         * active turns on the ANR process-state check.
         */
        public FlagPair crashFlags = new FlagPair(true, true);
        /**
         * Each Builder gets its own new AppHelper, and the field is final, so the filling step can
         * only change it through the object's own members.
         */
        public final AppHelper extras = new AppHelper();
        public ReportSink callback;
        public DeferConfigProvider deferConfigProvider;
    }
}
