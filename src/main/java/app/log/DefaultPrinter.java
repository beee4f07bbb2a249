/*
 * Stateless no-op LogPrinter, kept as one shared instance.
 */
package app.log;

/**
 * The first printer of the log dispatchers; it takes no lines itself (logcat and xlog have their own
 * printers), so each call reports 0.
 */
public final class DefaultPrinter implements LogPrinter {

    /**
     * Built eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final DefaultPrinter INSTANCE = new DefaultPrinter();

    public static DefaultPrinter getInstance() {
        return INSTANCE;
    }

    /**
     * Every level method ignores its arguments and returns 0, and flush does nothing.
     */
    @Override public final int info(String tag, String msg) {
        return 0;
    }

    @Override public final int error(String tag, String msg) {
        return 0;
    }

    @Override public final int warn(String tag, String msg) {
        return 0;
    }

    @Override public final int verbose(String tag, String msg) {
        return 0;
    }

    @Override public final int debug(String tag, String msg) {
        return 0;
    }

    @Override public final void flush() {
    }
}
