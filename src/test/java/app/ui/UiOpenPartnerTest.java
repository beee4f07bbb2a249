/*
 * Clicks the main screen's open-partner button under different sets of installed packages and
 * checks the intent the activity started. install registers with ShadowPackageManager a package
 * with a given version code and an exported activity filtering ACTION_VIEW, DEFAULT category, for
 * one URI scheme, so that intent resolution can find it. click builds a fresh main screen, waits
 * for playback, clicks the button, and returns the next started activity. The installed package
 * and its version code decide which branch each test sees.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import app.device2.AppHelper;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.R;
import video.like.wallpaper.UiCollector;
import video.like.wallpaper.UiMainScreen;

/** J5: the "open the partner app" button (ClickHandler type 0). */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiOpenPartnerTest {

    private ShadowPackageManager packages;
    private UiCollector collector;

    @Before
    public void setUp() {
        // a new process: the version-check flags are statics that earlier tests in this class loader set
        AppHelper.isPartnerInstalled = false;
        AppHelper.isVersionOk = false;
        AppHelper.isVersionAtLeast5055 = false;
        AppHelper.isHuaweiVariant = false;
        AppHelper.isSamsungVariant = false;
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        collector = new UiCollector();
    }

    /** An installed app with an exported activity that views URIs of the scheme. */
    private void install(String pkg, long version, String activity, String scheme) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + "." + activity);
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = pkg;
        activityInfo.name = component.getClassName();
        // The exported flag together with the VIEW filter is what makes the activity resolvable
        // for an implicit intent of the scheme.
        activityInfo.exported = true;
        activityInfo.applicationInfo = info.applicationInfo;
        packages.addOrUpdateActivity(activityInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    private Intent click() throws Exception {
        UiMainScreen screen = new UiMainScreen();
        screen.awaitPlaying();
        screen.activity.findViewById(R.id.btn_open_partner).performClick();
        // getNextStartedActivity returns null when nothing was started, so a test would then fail
        // on its first check.
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    @Test
    public void newEnoughPartnerOpensByDeepLinkToTheShownVideo() throws Exception {
        // Version 5100 of the main package takes the deep-link branch, and the URI carries the
        // shown card's post id.
        install("com.partner.app", 5100, "DeepLinkActivity", "partner");
        Intent started = click();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("partner://wallpaper?post_id=1", started.getDataString());
        collector.await("0115005", "action=2");
    }

    @Test
    public void missingPartnerOpensTheOnelinkPage() throws Exception {
        // With no package installed, the fallback intent is a web URI.
        Intent started = click();
        assertEquals("https://partner.onelink.example/TEMPLATE_C/wallpaper", started.getDataString());
    }

    @Test
    public void oldPartnerOpensThePlayStorePage() throws Exception {
        install("com.partner.app", 4938, "DeepLinkActivity", "partner");
        // A store app handling the market scheme is installed, so the intent is expected to name
        // its activity as the component.
        install("com.android.vending", 1, "AssetBrowserActivity", "market");
        Intent started = click();
        assertEquals("market://details?id=video.like", started.getDataString());
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), started.getComponent());
        collector.await("0115005", "action=3");
    }

    @Test
    public void oldHuaweiPartnerOpensTheHuaweiStore() throws Exception {
        // Only the variant package is installed, at version 4000, which routes the click to the
        // variant's store package.
        install("com.partner.app.huawei", 4000, "DeepLinkActivity", "partner");
        Intent started = click();
        assertEquals("appmarket://details?id=video.like.huawei", started.getDataString());
        assertEquals("com.huawei.appmarket", started.getPackage());
    }
}
