package app.module;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class AppContext {

    public static Context context;

    public static Application application;

    public static WeakReference<Activity> currentActivity;

    /** Names of the activities that are created and not yet destroyed, kept by the activity tracker. */
    public static final ArrayList<String> activityNames = new ArrayList<>();

    /** True while no activity is started, kept by the activity tracker. */
    public static volatile boolean isBackground = true;

    public static boolean isDebug;

    public static boolean isSilent;

    /**
     * Stores only the application: context keeps the base context that attachBaseContext stored.
     */
    public static void init(Application app) {
        AppContext.application = app;
    }

    /**
     * The application is stored first because getApplication throws while it is null.
     */
    public static void initActivityTracking(Application app) {
        AppContext.application = app;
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
     * Prefers the context replaced after a module install, else the application; throws if
     * neither init has run.
     */
    public static Context getContext() {
        Context ctx = context;
        if (ctx == null) {
            ctx = getApplication();
        }
        return ctx;
    }

    public static Activity currentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref == null ? null : ref.get();
    }

    public static Object getSystemService(String name) {
        return getContext().getSystemService(name);
    }

    public static void registerActivityCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /** True until the boot monitor has recorded the first start in prefs perf_boot. */
    public static boolean isFirstStart() {
        return getContext().getSharedPreferences("perf_boot", Context.MODE_PRIVATE).getBoolean("is_first_start", true);
    }
}
