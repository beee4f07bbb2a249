package app.choreo;

import app.util.ProcessNameProvider;

/**
 * Declares no members of its own; all behaviour comes from ProcessNameProvider.
 */
public abstract class BaseComponent extends ProcessUtils {
}
