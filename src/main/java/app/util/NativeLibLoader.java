/*
 * Loads a native library by name. On API 21 and later it tries the system loader first and hands
 * off to NativeLibInstaller only when that throws UnsatisfiedLinkError; below API 21 it goes
 * straight to the installer. Each installer is configured through its public flags and given the
 * context from AppContext.
 */
package app.util;

import android.os.Build;

import app.module.AppContext;
import nativelib.NativeLibInstaller;

public final class NativeLibLoader {
    
    public static final void loadNativeLibrary(String libName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                System.loadLibrary(libName);
            } catch (UnsatisfiedLinkError e) {
                // fall back to the installer when the system loader fails
                NativeLibInstaller installer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    installer = new NativeLibInstaller();
                    // Only the version-check flag is set on this path; the pre-21 path below sets
                    // the backup flag instead.
                    installer.checkVersionBeforeInstall = true;
                } else {
                    installer = new NativeLibInstaller();
                    installer.checkVersionBeforeInstall = true;
                    installer.backupAndRemindIfNeeded = true;
                }
                installer.install(AppContext.getContext(), libName);
            }
        } else {
            // Below API 21 the system loader is not tried. The installer runs with
            // backupAndRemindIfNeeded set and checkVersionBeforeInstall left at its default.
            NativeLibInstaller installer = new NativeLibInstaller();
            installer.backupAndRemindIfNeeded = true;
            installer.install(AppContext.getContext(), libName);
        }
    }
    
}
