/*
 * Simulates a download on the thread that runs it: it posts three progress states one second
 * apart, then either posts a cancelled state or hands the modules to the installer with an
 * InstallSessionCallback that posts the final outcome.
 */
package app.splitinstall;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class InstallRetryTask implements Runnable {
    public final FakeSplitInstallManager manager;
    public final long totalBytes;
    public final List modules;
    public final List languages;
    public final List installedModules;

    public InstallRetryTask(long totalBytes, FakeSplitInstallManager manager, ArrayList modules, ArrayList languages, List installedModules) {
        this.manager = manager;
        this.totalBytes = totalBytes;
        this.modules = modules;
        this.languages = languages;
        this.installedModules = installedModules;
    }

    @Override
    public final void run() {
        // Integer division: for totalBytes 10 the step is 3 and the reports are 3, 6 and 9; the
        // full 10 is posted later by onInstalled. With totalBytes below 3 every report is 0.
        long step = this.totalBytes / 3;
        long progress = 0;
        int i = 0;
        // Report fake download progress in three steps.
        while (i < 3) {
            // Math.min keeps reported progress from exceeding totalBytes.
            progress = Math.min(this.totalBytes, progress + step);
            this.manager.postSessionState(2, 0, null, progress, null, null, null);
            i++;
            SystemClock.sleep(FakeSplitInstallManager.SLEEP_DELAY_MS);
        }
        // The flag is read only after all three reports and sleeps, so a cancel still waits about
        // three seconds before status 6 with error -6 is posted.
        if (this.manager.cancelled.get()) {
            this.manager.postSessionState(6, -6, null, null, null, null, null);
            return;
        }

        // The modules list is passed both as modules and as extra modules, so a retry reinstalls
        // the same list.
        InstallSessionCallback callback = new InstallSessionCallback(this.manager, this.modules, this.languages, this.totalBytes, false, this.modules);
        this.manager.installer.install(this.modules, callback);
    }
}
