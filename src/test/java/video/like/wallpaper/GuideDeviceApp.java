/*
 * Prepares the device before App.onCreate runs: split names on the package info, a fixed Android
 * ID, and StatFs figures for the external files and data directories, so startup code reading them
 * gets these values.
 */
package video.like.wallpaper;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app on a device where the Play Store has installed the "guide" split: the package lists it
 * before the app starts, as the installed split would; the device has its Android ID and free storage.
 */
public class GuideDeviceApp extends App {

    @Override
    public void onCreate() {
        PackageInfo info = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.splitNames = new String[]{"guide"};
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a9e2b7d4c38");
        // 1 GiB storage with 512 MiB free, in 4 KiB blocks
        ShadowStatFs.registerStats(getExternalFilesDir(null), 262144, 131072, 131072);
        // The same figures for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 131072);
        // Called last, so App's startup reads the values prepared above.
        super.onCreate();
    }
}
