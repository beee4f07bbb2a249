/*
 * Adapts the untagged LogPrinter calls onto LogFacade's tagged ones, so every stat message comes
 * out under a single tag.
 */
package app.stat2;

import android.util.Log;

import app.log.LogFacade;
import logging.LogPrinter;

/**
 * The stat SDK's logger: forwards to the app log under the tag "StatClient".
 */
public final class StatLogger implements LogPrinter {
    private static final String TAG = "StatClient";

    @Override
    public final int getLogLevel() {
        // The level is only reported; no method here checks it, so verbose and debug messages are
        // still forwarded.
        return Log.INFO;
    }

    @Override
    public final void verbose(String msg) {
        // Verbose has no separate call here and goes out at debug.
        LogFacade.debug(TAG, msg);
    }

    @Override
    public final void debug(String msg) {
        LogFacade.debug(TAG, msg);
    }

    @Override
    public final void info(String msg) {
        LogFacade.info(TAG, msg);
    }

    @Override
    public final void warn(String msg) {
        LogFacade.warn(TAG, msg);
    }

    @Override
    public final void error(String msg) {
        LogFacade.error(TAG, msg);
    }

    @Override
    public final void exception(String tag, Throwable t) {
        // Uses the caller's tag rather than the fixed one, with the throwable's string form as the
        // message.
        LogFacade.error(tag, String.valueOf(t), t);
    }
}
