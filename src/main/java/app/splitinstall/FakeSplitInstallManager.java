/*
 * Holds the state that the install tasks share: an atomically swapped session state, synchronized
 * sets of installed module names and pending language names, a cancelled flag, a listener set, an
 * executor and an installer. postSessionState is the single way state changes here: it merges the
 * given fields into the current state through SessionStateTransform and updateSessionState, then
 * posts a TaskDispatcher for the new state to the main looper. InstallRetryTask and
 * InstallSessionCallback drive it by calling postSessionState and reading the sets and flag
 * directly.
 */
package app.splitinstall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.appinfo.AppInfo;
import app.config.AppConfig;
import app.config.ConfigSource;
import app.config.SessionState;
import app.config.SessionStateData;
import app.module.ModuleStateListener;
import app.splitcompat.ListenerSet;
import app.splitcompat.ModuleRegistry;
import app.splitcompat.SplitCompat;
import app.splitcompat.SplitInstaller;
import app.splitcompat.ThreadPools;
import app.splitinstall2.TaskDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FakeSplitInstallManager implements ConfigSource {

    /**
     * Pause between progress reports in InstallRetryTask: one second, that is 1000 ms.
     */
    public static final long SLEEP_DELAY_MS;
    public static final int ERROR_NONE;

    public final Context context;
    public final File moduleDir;
    public final ThreadPoolExecutor executor;
    public final Handler mainHandler;
    /**
     * Starts out null; SessionStateTransform substitutes an all-zero state for that null on the
     * first update.
     */
    public final AtomicReference<SessionState> sessionState;
    /**
     * InstallSessionCallback.onInstalled adds module names here; getInstalledModules hands out
     * copies.
     */
    public final Set<String> installedModules;
    public final Set<String> pendingModules;
    /**
     * Read by InstallRetryTask after its progress reports to choose between cancelling and
     * installing.
     */
    public final AtomicBoolean cancelled;
    public final ListenerSet listeners;
    public final SplitInstaller installer;

    static {
        ERROR_NONE = 0;
        SLEEP_DELAY_MS = TimeUnit.SECONDS.toMillis(1);
    }

    // Swaps in the transformed state; returns null if another thread changed the state first.
    public final SessionState updateSessionState(SessionStateFunction sessionStateFunction) {
        boolean updated;
        AtomicReference<SessionState> stateRef = this.sessionState;
        SessionState currentState = stateRef.get();
        SessionStateData newSessionState = sessionStateFunction.transition(currentState);
        // The new state is computed once from the snapshot; the loop retries compareAndSet only
        // while the reference still holds that snapshot and gives up, without recomputing, as soon
        // as another thread has stored a different state.
        while (true) {
            if (stateRef.compareAndSet(currentState, newSessionState)) {
                updated = true;
                break;
            }
            if (stateRef.get() != currentState) {
                updated = false;
                break;
            }
        }
        if (!updated) {
            return null;
        }
        return newSessionState;
    }

    @Override
    public final void addModuleStateListener(ModuleStateListener moduleStateListener) {
        ListenerSet listeners = this.listeners;

        // The add is guarded by the ListenerSet object's monitor, so any other access to its
        // listeners must hold the same lock.
        synchronized (listeners) {
            ((Set) listeners.listeners).add(moduleStateListener);
        }
    }

    public FakeSplitInstallManager(Context context, File moduleDir) throws PackageManager.NameNotFoundException {
        ThreadPoolExecutor executor = ThreadPools.createExecutor();

        new AppConfig(context, context.getPackageName());
        new SplitCompat(context);

        ModuleRegistry registry = new ModuleRegistry(context, new AppInfo(context));

        // A main-looper handler, so state changes are delivered on the main thread whichever
        // worker thread reported them.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sessionState = new AtomicReference<>();
        this.installedModules = Collections.synchronizedSet(new HashSet<String>());
        this.pendingModules = Collections.synchronizedSet(new HashSet<String>());
        this.cancelled = new AtomicBoolean(false);
        this.listeners = new ListenerSet();
        this.context = context;
        this.moduleDir = moduleDir;
        AppInfo appInfo = new AppInfo(context);
        this.executor = executor;
        // The installer shares this manager's executor and the registry built above.
        this.installer = new SplitInstaller(context, this.executor, registry, appInfo);
    }

    @Override
    public final Set<String> getInstalledModules() {
        synchronized (this.installedModules) {
            // A synchronizedSet must be locked by hand while it is iterated, and the HashSet copy
            // constructor iterates it; the caller gets a snapshot it can change freely.
            return new HashSet<>(this.installedModules);
        }
    }

    public final void postSessionState(int status, int error, Integer sessionId, Long bytesDownloaded, Long totalBytes, ArrayList moduleNames, ArrayList languageNames) {
        // Null arguments keep the matching field of the current state; status and error always
        // replace it.
        SessionState newState = updateSessionState(new SessionStateTransform(status, error, sessionId, bytesDownloaded, totalBytes, moduleNames, languageNames));
        // A null result means another thread changed the state first, and then nothing is posted
        // for this update.
        if (newState != null) {
            mainHandler.post(new TaskDispatcher(this, newState, 5, 0));
        }
    }

}
