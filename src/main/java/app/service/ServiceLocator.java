/*
 * Maps each interface to a class name and builds the implementation by reflection on the first
 * request. It caches the object so that later calls return the same instance. The instances cache
 * is only touched inside the synchronized load, and get simply passes through to it.
 */
package app.service;

import java.util.HashMap;
import java.util.Map;

import app.api.Toggleable;
import app.lifecycle.FragmentPage;
import app.lifecycle.PageController;
import app.lifecycle.ReadinessCheck;
import app.lifecycle.impl.Playback;

/**
 * Gives the one implementation of each FeatureModuleImpl interface. Implementations are named, not
 * linked, because the guide one lives in the "guide" module; each is created once and then reused.
 */
public final class ServiceLocator {

    private static final Map<Class<?>, String> implementations = new HashMap<>();

    private static final Map<Class<?>, Object> instances = new HashMap<>();

    static {
        implementations.put(FragmentPage.class, "app.guide4.GuideModuleImpl");
        implementations.put(Playback.class, "app.report.ServiceDauScheduler");
        implementations.put(ReadinessCheck.class, "app.listener.ReadinessChecker");
        implementations.put(Toggleable.class, "app.policy.AlwaysEnabledGate");
        implementations.put(PageController.class, "app.lifecycle.HostSwitchController");
    }

    /** Null when the interface has no implementation or its module is not loaded. */
    public static synchronized <T> T load(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            String name = implementations.get(type);
            if (name == null) {
                return null;
            }
            try {
                // This needs a no-argument constructor. Any reflective failure, including a class
                // that is not present, gives null and caches nothing, so the next call tries
                // again.
                instance = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            instances.put(type, instance);
        }
        // cast throws ClassCastException if the named class does not implement the requested type.
        return type.cast(instance);
    }

    public static <T> T get(Class<T> type) {
        return load(type);
    }
}
