/*
 * Runs the start-up wiring for the dynamic feature module named guide, in a fixed order: activity
 * tracking, then listener registration, then startup logging, then an install request if the
 * module is missing. The session id from a successful request is stored in the registry cache
 * under guide.
 */
package app.module;

import android.app.Application;

import com.google.android.play.core.splitinstall.SplitInstallRequest;

import app.guide.GuideModule;
import app.guide4.GuideDynamicModule;
import app.task.ServiceRegistry;

/**
 * Last step of application start: activity tracking, the "guide" module's state listener and its
 * start-up check; a module that is not installed yet is requested, and its session id kept for the
 * listener.
 */
public final class ModuleInitializer {

    public static void init(Application app) {
        AppContext.initActivityTracking(app);
        final ServiceRegistry registry = ServiceRegistry.InstanceHolder.instance;
        // Registered before startInstall, so state updates from a newly started session are not
        // missed.
        registry.service.registerListener(GuideDynamicModule.INSTANCE);
        GuideModule.logStartup();
        if (!GuideDynamicModule.INSTANCE.isModuleInstalled()) {
            // Only success is handled; on failure nothing is cached.
            registry.service.startInstall(SplitInstallRequest.newBuilder().addModule("guide").build())
                    .addOnSuccessListener(sessionId -> registry.cache.put("guide", sessionId));
        }
    }
}
