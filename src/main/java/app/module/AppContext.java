package app.module;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class AppContext {

    public static Context context;

    public static Application application;

    public static WeakReference<Activity> currentActivity;

    /**
     * The application is stored first because getApplication throws while it is null.
     */
    public static void init2(Application ctx) {
        AppContext.application = ctx;
        AppContext.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks());
    }

    public static Application getApplication() {
        Application app = application;
        if (app == null) {
            throw new RuntimeException("Must call init(Application, boolean, IReport) in Application.onCreate()");
        }
        return app;
    }

    /**
     * Prefers the context replaced after a module install, else the application; throws if init2
     * has not run.
     */
    public static Context getContext() {
        Context ctx = context;
        if (ctx == null) {
            ctx = getApplication();
        }
        return ctx;
    }
}
