/*
 * Keeps the application in a static field, then in initialize sets the log-upload settings and
 * starts the stat, stats and guide modules in that order.
 */
package video.like.wallpaper;

import android.content.Context;

import app.device2.AppHelper;
import app.guide.GuideModule;
import app.stat2.StatManager;
import app.stats.StatsInstaller;
import app.ui.BaseApplication;

/**
 * The application: starts the stat SDK, the crash/ANR/boot monitoring and the log upload service.
 */
public class App extends BaseApplication {

    /** The application, for code that runs outside a component (image loading). */
    public static Context context;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here, before initialize, so code outside any component can already reach the
        // application.
        context = this;
    }

    @Override
    public void initialize() {
        // Log upload: the token URL and the bucket the uploader and the token request read.
        AppHelper.tokenUrl = "https://files-hk.upload.example/file/token";
        AppHelper.uploadBucket = "applog";
        // The upload fields are set before the modules start, so anything that reads them during
        // init sees their values.
        StatManager.init(this);
        StatsInstaller.init(this);
        GuideModule.initialize(this);
    }
}
