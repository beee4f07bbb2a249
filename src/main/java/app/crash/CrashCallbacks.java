package app.crash;

import app.crash2.AnrData;
import app.crash2.JavaCrashInfo;
import app.crash2.NativeCrashStat;
import app.device2.AppHelper;
import okhttp3.OkHttpClient;

/**
 * The app's crash callbacks: the events go out through the APM hub, so these hooks do nothing;
 * no extras (crash logs go to the crash-log server) and no own HTTP client.
 */
public final class CrashCallbacks implements ReportSink, DeferConfigProvider {

    @Override
    public void onCrashReport(JavaCrashInfo event) {
    }

    @Override
    public void onStatistic(AnrData anr) {
    }

    @Override
    public void onNativeEvent(NativeCrashStat event) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void getUid() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public AppHelper getExtras() {
        return null;
    }

    @Override
    public OkHttpClient getStorage() {
        return null;
    }
}
