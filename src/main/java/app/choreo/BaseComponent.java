package app.choreo;

import core.ProcessUtils;

/**
 * Declares no members of its own; all behaviour comes from ProcessUtils.
 */
public abstract class BaseComponent extends ProcessUtils {
}
