package app.splitinstall2;

import runtime.ParamChecks;
import func.Function0;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Type 0 tidies every cache directory. Any other type runs the Function0 held in target and
 * requires a non-null result.
 */
public final class CacheCleanupTask implements Runnable {

    public final int type;

    public final Object target;

    public CacheCleanupTask(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                CacheDirectory cacheDirectory = (CacheDirectory) this.target;
                ArrayList directories = cacheDirectory.listDirectories();
                int size = directories.size();
                for (int i = 0; i < size; i++) {
                    File file = (File) directories.get(i);
                    File[] files = file.listFiles();
                    // listFiles returns null for a non-directory or on an I/O error; such entries
                    // are skipped.
                    if (files != null) {
                        CacheDirectory.cleanDirectory(file);
                        long latestVersion = CacheDirectory.latestVersion(file);
                        long versionCode = cacheDirectory.appVersion.versionCode();
                        // When the newest stored version is not the running one, a stale.tmp file
                        // is placed inside that version's folder. An existing marker is left as it
                        // is.
                        if (versionCode != latestVersion) {
                            File marker = new File(new File(file, String.valueOf(latestVersion)), "stale.tmp");
                            try {
                                marker.createNewFile();
                            } catch (IOException unused) {
                                // The failure is logged and the sweep carries on with the
                                // remaining directories.
                                CacheDirectory.logger.log(6, "Could not write staleness marker.", new Object[0]);
                            }
                        }
                        // Listed again so each version folder is cleaned after the marker is
                        // written.
                        File[] children = file.listFiles();
                        for (File child : children) {
                            CacheDirectory.cleanDirectory(child);
                        }
                    }
                }
                break;
            default:
                Function0 function0 = (Function0) this.target;
                ParamChecks.checkNotNull("invoke(...)", function0.invoke());
                break;
        }
    }
}
