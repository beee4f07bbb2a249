/*
 * Tracks whether the dynamic feature module named "guide" is installed, using Play Core
 * split-install session updates and on-demand queries of installed modules, and reacts once it is.
 * Both onStateUpdate and isModuleInstalled record the result in installState and the installed
 * flag. They call the subclass hook onModuleReady the first time installed is set, then re-post a
 * delayed check on the AabConfig handler. On a successful install the update path also stores a
 * fresh package context, notifies the registered guide callbacks, sends a load report and
 * schedules a TaskQueue entry.
 */
package app.module;

import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.guide2.GuideCallback;
import app.guide4.GuideDynamicModule;
import app.log.LogFacade;
import app.report.VideoLoadReporter;
import app.task.ServiceRegistry;
import app.task.TaskQueue;
import monitor.AabConfig;
import monitor.AabLog;

public abstract class ModuleInstaller implements ModuleStateListener {

    /**
     * Set once the module has been seen installed, so neither path calls onModuleReady again after
     * that.
     */
    public volatile boolean installed;

    /**
     * 0 means not yet known, 1 installed, and -1 missing per the installed-modules query.
     * isModuleInstalled reuses any non-zero value without querying again.
     */
    public volatile int installState;

    public volatile int errorCode;

    /**
     * Created on the first scheduleCheck and reused, so removeCallbacks can cancel the earlier
     * post of the same object.
     */
    public Runnable retryTask;

    @Override
    public final void onStateUpdate(SplitInstallSessionState state) {
        if (state == null) {
            AabLog.info("splitInstallSessionState == null.");
            return;
        }
        // Only updates whose session covers the "guide" module are handled.
        if (!state.moduleNames().contains("guide")) {
            AabLog.info("splitInstallSessionState.moduleNames() == null.");
            return;
        }
        ConcurrentHashMap cache = ServiceRegistry.InstanceHolder.instance.cache;
        // Handles only updates whose session id equals the one stored under "guide" in the
        // registry cache. With no stored id, the comparison is against 0.
        if ((cache.containsKey("guide") ? ((Integer) cache.get("guide")).intValue() : 0) == state.sessionId()) {
            int status = state.status();
            // Reset for every status; only FAILED sets a new code.
            this.errorCode = 0;
            if (status == SplitInstallSessionStatus.UNKNOWN) {
                AabLog.info("UNKNOWN");
            } else if (status == SplitInstallSessionStatus.PENDING) {
                AabLog.info("PENDING...");
            } else if (status == SplitInstallSessionStatus.DOWNLOADING) {
                long totalBytes = state.totalBytesToDownload();
                long downloadedBytes = state.bytesDownloaded();
                AabLog.info("DOWNLOADING..." + (downloadedBytes / 1024) + '/' + (totalBytes / 1024));
                LogFacade.info("GuideDynamicModule", "handleDownloading p0 = " + downloadedBytes + ", p1 = " + totalBytes);
            } else if (status == SplitInstallSessionStatus.DOWNLOADED) {
                AabLog.info("DOWNLOADED");
            } else if (status == SplitInstallSessionStatus.INSTALLING) {
                AabLog.info("INSTALLING...");
            } else if (status == SplitInstallSessionStatus.INSTALLED) {
                AabLog.info("INSTALLED");
                try {
                    // Stores a new package context in AppContext.context so later getContext calls
                    // return one created after the install. If creation throws, the previous
                    // context stays.
                    AppContext.context = AppContext.getContext().createPackageContext(AppContext.getContext().getPackageName(), 0);
                } catch (Exception e) {
                    AabLog.error("createNewContext() caught an exception.", e);
                }
                // Refreshes the application's info through the Play Core helper after the install.
                SplitInstallHelper.updateAppInfo(AppContext.getApplication());
                if (!this.installed) {
                    this.installed = true;
                    onModuleReady();
                }
                this.installState = 1;
                scheduleCheck();
                LogFacade.info("GuideDynamicModule", "handleInstallSuccess -->");
                ArrayList list = GuideDynamicModule.registeredModules;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((GuideCallback) it.next()).onInstalled();
                }
                VideoLoadReporter.lastTime = System.currentTimeMillis() - 0;
                VideoLoadReporter loadReporter = new VideoLoadReporter(9);
                loadReporter.with("load_dur", VideoLoadReporter.lastTime);
                loadReporter.report();
                // Creates the shared TaskQueue on first use, re-checking under the class lock,
                // before scheduling task 0 on it.
                if (TaskQueue.instance == null) {
                    synchronized (TaskQueue.class) {
                        if (TaskQueue.instance == null) {
                            TaskQueue.instance = new TaskQueue();
                        }
                    }
                }
                TaskQueue.instance.scheduleTask(0);
            } else if (status == SplitInstallSessionStatus.FAILED) {
                int code = state.errorCode();
                this.errorCode = code;
                AabLog.info("FAILED, errorCode is " + this.errorCode);
                LogFacade.error("GuideDynamicModule", "handleInstallFail code = " + code);
            } else if (status == SplitInstallSessionStatus.CANCELED) {
                AabLog.info("CANCELED");
                LogFacade.error("GuideDynamicModule", "handleCanceled -->");
            } else if (status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
                AabLog.info("REQUIRES_USER_CONFIRMATION");
            } else if (status == SplitInstallSessionStatus.CANCELING) {
                AabLog.info("CANCELING...");
            } else {
                AabLog.info("DEFAULT");
            }
            return;
        }
    }

    public final boolean isModuleInstalled() {
        // On legacy devices the module counts as installed without any query, and the state is set
        // as on a successful install.
        boolean legacyDevice = ServiceRegistry.legacyDevice;
        if (legacyDevice) {
            if (!this.installed) {
                this.installed = true;
                onModuleReady();
            }
            this.installState = 1;
            scheduleCheck();
            return true;
        }
        boolean installed;
        // A cached non-zero state answers directly. Only state 0 triggers a query of the installed
        // modules.
        int state = this.installState;
        if (state != 0) {
            installed = state == 1;
        } else {
            ServiceRegistry registry = ServiceRegistry.InstanceHolder.instance;
            Set<String> installedModules;
            try {
                installedModules = registry.service.getInstalledModules();
            } catch (Exception e) {
                AabLog.error("getInstalledModules caught an exception.", e);
                // A failed query is treated as an empty set, so the result is false and -1 is
                // cached for later calls.
                installedModules = new HashSet<>();
            }
            installed = installedModules.contains("guide");
            this.installState = installed ? 1 : -1;
        }
        scheduleCheck();
        if (installed && !this.installed) {
            this.installed = true;
            onModuleReady();
        }
        return installed;
    }

    /**
     * Re-posts retryTask after 1000 ms when installState is 1, otherwise after 120000 ms (two
     * minutes). Removing the earlier post first keeps at most one pending run of this task on the
     * handler.
     */
    public final void scheduleCheck() {
        if (this.retryTask == null) {
            this.retryTask = new Runnable() {
                @Override
                public void run() {
                    int state = ModuleInstaller.this.installState;
                    synchronized (ModuleInstaller.class) {
                    }
                }
            };
        }
        int state = this.installState;
        // Shorter delay once the module is installed
        long delay = state == 1 ? 1000 : 120000L;
        Runnable task = this.retryTask;
        int mode = AabConfig.mode;
        AabConfig.HandlerHolder.handler.removeCallbacks(task);
        AabConfig.HandlerHolder.handler.postDelayed(task, delay);
    }

    /**
     * Hook for subclasses, called by whichever path first finds the module installed.
     */
    public abstract void onModuleReady();
}
