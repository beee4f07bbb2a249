/*
 * Level-by-level printing contract whose methods return an int result, plus flush.
 */
package app.log;

public interface LogPrinter {

    int info(String tag, String msg);

    int error(String tag, String msg);

    int warn(String tag, String msg);

    int verbose(String tag, String msg);

    int debug(String tag, String msg);

    void flush();
}
