/*
 * Stand-in for the maker's native-library installer (not served by any registry): loads lib<name>.so
 * from the app's native library folder, the place an installer extracts it to.
 */
package nativelib;

import android.content.Context;

import java.io.File;

public class NativeLibInstaller {

    public boolean force;
    public boolean checkVersionBeforeInstall;
    public boolean backupAndRemindIfNeeded;

    public void install(Context context, String name) {
        File library = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(name));
        if (!library.isFile()) {
            throw new UnsatisfiedLinkError("no " + library);
        }
        System.load(library.getAbsolutePath());
    }

    public void loadLibrary(Context context, String name) {
        install(context, name);
    }
}
