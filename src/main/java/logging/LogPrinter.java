/*
 * Messages take no tag and only exception has one; getLogLevel reports an int level.
 */
package logging;

/**
 * Single-argument logger the stat SDK writes through (Config.logger, AppHelper.statLogger).
 */
public interface LogPrinter {
    int getLogLevel();

    void verbose(String msg);

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void exception(String tag, Throwable t);
}
