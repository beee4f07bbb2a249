/*
 * Holds a single static, settable Logger.LogWriter.
 */
package app.thread;

import app.logging.Logger;

public abstract class LoggerHolder {
    public static Logger.LogWriter sink;
}
