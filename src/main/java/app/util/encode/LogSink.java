/*
 * warn is the only method without a tag; the other three take a tag and a message.
 */
package app.util.encode;

/**
 * The HTTP DNS code's log sink, at info, error, debug and warning level.
 */
public interface LogSink {

    void info(String tag, String message);

    void error(String tag, String message);

    void warn(String message);

    void debug(String tag, String message);
}
