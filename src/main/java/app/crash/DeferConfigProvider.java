/*
 * Host callbacks and resources the crash config defers to; LifecycleTracker calls onInit before
 * each boot report.
 */
package app.crash;

import app.device2.AppHelper;
import okhttp3.OkHttpClient;

public interface DeferConfigProvider {
    void onInit();
	long getUid();
	void onReady();
	void onRelease();
	AppHelper getExtras();
	OkHttpClient getHttpClient();
}
