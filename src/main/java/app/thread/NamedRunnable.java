package app.thread;

/**
 * Renames the current thread to a formatted name while a subclass's execute runs, then restores
 * the old name even if execute throws.
 */
public abstract class NamedRunnable implements Runnable {
    public final String threadName;

    public NamedRunnable(String format, Object... args) {
        threadName = ThreadUtils.format(format, args);
    }

    public abstract void execute();

    @Override public final void run() {
        String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }
}
