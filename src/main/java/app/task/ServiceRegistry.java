package app.task;

import android.content.Context;
import android.os.Build;

import executor.ThreadPools;

import app.config.ConfigLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import app.module.AppContext;

public final class ServiceRegistry {
    public final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final ConfigLoader service;
    /**
     * True on API level 20 and below.
     */
    public static final boolean legacyDevice = Build.VERSION.SDK_INT <= 20;

    /**
     * AppContext and ThreadPools must be ready before the first access to the instance.
     */
    public ServiceRegistry() {
        Context context = AppContext.getContext();
        ThreadPoolExecutor executor = ThreadPools.getExecutor();
        this.service = new ConfigLoader(context, executor);
    }

    /**
     * The instance is built on first access to InstanceHolder.instance; JVM class initialization
     * makes that thread-safe.
     */
    public static final class InstanceHolder {
        public final static ServiceRegistry instance = new ServiceRegistry();
    }
}
