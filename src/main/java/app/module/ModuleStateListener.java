package app.module;

import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

/**
 * Adds no members to SplitInstallStateUpdatedListener.
 */
public interface ModuleStateListener extends SplitInstallStateUpdatedListener {
}
