/*
 * Holds a Play Core SplitInstallManager made from the app context, a concurrent map and an
 * API-level flag. The single instance lives in InstanceHolder.
 */
package app.task;

import android.content.Context;
import android.os.Build;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import java.util.concurrent.ConcurrentHashMap;

import app.module.AppContext;

public final class ServiceRegistry {
    public final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final SplitInstallManager service;
    /**
     * True on API 20 and below.
     */
    public static final boolean legacyDevice = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;

    /**
     * AppContext must be ready before the first access to the instance.
     */
    public ServiceRegistry() {
        Context context = AppContext.getContext();
        this.service = SplitInstallManagerFactory.create(context);
    }

    public static final class InstanceHolder {
        /**
         * The JVM initializes the holder class once, on first access, which makes creation lazy
         * and thread-safe.
         */
        public final static ServiceRegistry instance = new ServiceRegistry();
    }
}
