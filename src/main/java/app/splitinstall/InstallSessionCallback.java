/*
 * Receives the installer's outcome for one batch: success records installed modules and pending
 * languages and posts status 5, an error posts status 6 with its code, and a retry starts one more
 * install with a new callback flagged as already retried.
 */
package app.splitinstall;

import app.config.InstallCallback;

import java.util.List;
import java.util.Set;

public final class InstallSessionCallback implements InstallCallback {
    public final List modules;
    public final List languages;
    public final long totalBytes;
    /**
     * True on the callback created by onRetry; it stops any further retry.
     */
    public final boolean retried;
    public final List extraModules;
    public final FakeSplitInstallManager manager;

    public InstallSessionCallback(FakeSplitInstallManager manager, List modules, List languages, long totalBytes, boolean retried, List extraModules) {
        this.manager = manager;
        this.modules = modules;
        this.languages = languages;
        this.totalBytes = totalBytes;
        this.retried = retried;
        this.extraModules = extraModules;
    }

    @Override
    public final void onInstalled() {
        FakeSplitInstallManager manager = this.manager;
        Set installedModules = manager.installedModules;
        List newlyInstalledModules = this.modules;

        // Each set is a synchronizedSet, so each addAll is atomic on its own set, but the two
        // updates are not atomic together.
        installedModules.addAll(newlyInstalledModules);
        manager.pendingModules.addAll(this.languages);
        // bytesDownloaded becomes totalBytes; session id, total and name lists keep the current
        // state's values.
        manager.postSessionState(5, 0, null, this.totalBytes, null, null, null);
    }

    @Override
    public final void onError(int errorCode) {
        FakeSplitInstallManager manager = this.manager;

        // Only status and error change; bytes and name lists stay as they were.
        manager.postSessionState(6, errorCode, null, null, null, null, null);
    }

    @Override
    public final void onRetry() {
        boolean retried = this.retried;
        // Only one retry is attempted.
        if (!retried) {
            FakeSplitInstallManager manager = this.manager;
            List extraModules = this.extraModules;
            List modules = this.modules;
            List languages = this.languages;
            long totalBytes = this.totalBytes;
            // The new callback carries the same modules, languages and byte total, so its
            // onInstalled records the original module list even though extraModules is what gets
            // installed.
            InstallSessionCallback callback = new InstallSessionCallback(manager, modules, languages, totalBytes, true, extraModules);
            manager.installer.install(extraModules, callback);
        }
    }
}
