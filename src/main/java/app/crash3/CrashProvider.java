package app.crash3;

import androidx.core.content.FileProvider;

/**
 * Declares no members of its own, so all of its behaviour comes from FileProvider.
 */
public final class CrashProvider extends FileProvider {
}
