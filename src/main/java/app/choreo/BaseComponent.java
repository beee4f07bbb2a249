package app.choreo;

import app.util.ChannelProvider;

/**
 * Declares no members of its own; all behaviour comes from ChannelProvider.
 */
public abstract class BaseComponent extends ProcessUtils {
}
