package app.crash;

import app.device2.AppHelper;
import app.storage.Storage;

/**
 * LifecycleTracker calls onInit before building each boot report.
 */
public interface DeferConfigProvider {
    void onInit();
	void getUid();
	void onReady();
	void onRelease();
	AppHelper getExtras();
	Storage getStorage();
}
