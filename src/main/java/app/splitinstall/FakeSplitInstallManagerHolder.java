/*
 * Keeps one process-wide FakeSplitInstallManager, created on the first request and returned to
 * later calls as long as they name the same module directory; the class-level lock makes creation
 * happen once.
 */
package app.splitinstall;

import android.content.Context;

import java.io.File;

public final class FakeSplitInstallManagerHolder {
    public static FakeSplitInstallManager instance;

    public static synchronized FakeSplitInstallManager getInstance(Context context, File moduleDir) {
        if (instance != null) {
            // Directories are compared by absolute path string; a different one throws, while the
            // context passed on later calls is ignored.
            if (!instance.moduleDir.getAbsolutePath().equals(moduleDir.getAbsolutePath())) {
                throw new RuntimeException(String.format("Different module directories used to initialize FakeSplitInstallManager: '%s' and '%s'", instance.moduleDir.getAbsolutePath(), moduleDir.getAbsolutePath()));
            }
        } else {
            try {
                instance = new FakeSplitInstallManager(context, moduleDir);
            } catch (Exception e) {
                // A constructor failure such as PackageManager.NameNotFoundException is rethrown
                // unchecked and leaves instance null, so the next call tries again.
                throw new RuntimeException(e);
            }
        }

        return instance;
    }
}
