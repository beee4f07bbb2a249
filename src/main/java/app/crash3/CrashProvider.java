package app.crash3;

import app.provider.ProviderBase;

/**
 * Declares no members of its own, so all of its behaviour comes from ProviderBase.
 */
public final class CrashProvider extends ProviderBase {
}
