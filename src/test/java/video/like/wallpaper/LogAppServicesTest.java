/*
 * Checks that, with the Application Robolectric makes from the manifest, App's startup has
 * registered its components, APM plugins, stat client and upload listener by the time the test
 * body runs. Components are looked up by canonical class name in ComponentRegistry, and plugins
 * through the hub. The upload SDK's start is polled for by idling the main looper and scanning the
 * registered receivers.
 */
package video.like.wallpaper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import anr.UiBlockMonitor;
import apm.core.ApmHub;
import app.boot.AppBootPlugin;
import app.core.init.ComponentRegistry;
import app.crash.CrashPlugin;
import app.logupload.LogUploader;
import app.logupload.UploadReporter;
import app.logupload.UploadService;
import app.stat2.StatManager;
import app.upload.NetworkChangeReceiver;
import app.upload.UploadRecordManager;
import http.client.DefaultHttpSender;
import http.client.HttpSender;

/** J1: Android creates the App from the manifest; its onCreate brings up every service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests: the native stand-ins load in one class loader only
public class LogAppServicesTest {

    @Test
    public void appFromTheManifestStartsEveryService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without a @Config application, the class comes from the manifest, which this asserts is
        // App.
        assertTrue("manifest application", app instanceof App);
        assertTrue("HttpSender registered",
                ComponentRegistry.components.get(HttpSender.class.getCanonicalName()) instanceof DefaultHttpSender);
        assertTrue("upload service registered",
                ComponentRegistry.components.get(UploadService.class.getCanonicalName()) instanceof LogUploader);
        ApmHub hub = ApmHub.getInstance();
        assertNotNull("crash plugin", hub.getPlugin(CrashPlugin.class));
        assertNotNull("boot plugin", hub.getPlugin(AppBootPlugin.class));
        assertNotNull("ui-block plugin", hub.getPlugin(UiBlockMonitor.class));
        assertNotNull("stat client", StatManager.getStatClient());
        assertNotNull("upload results go to stats", UploadReporter.listener);
        // the upload SDK starts on an executor: connectivity receiver registered, SDK marked initialised
        boolean registered = false;
        // Up to 100 rounds of idle plus 100 ms, about 10 s; once any registered receiver matches,
        // |= keeps the flag set.
        for (int i = 0; i < 100 && !registered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
                registered |= receiver instanceof NetworkChangeReceiver;
            }
            Thread.sleep(100);
        }
        assertTrue("connectivity receiver registered", registered);
        // Read only after the wait, since the executor sets it off the test thread.
        assertTrue("upload SDK initialised", UploadRecordManager.isSdkInitialized());
    }
}
