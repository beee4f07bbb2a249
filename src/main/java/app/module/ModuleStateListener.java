package app.module;

import app.install.InstallCallback;

/**
 * Adds no members to InstallCallback.
 */
public interface ModuleStateListener extends InstallCallback {
}
