package app.report;

/**
 * Holds a SizeListener so it can be passed where a ListenerBase is expected.
 */
public final class SizeListenerHolder extends core.listeners.ListenerBase {
    public final StorageStatReporter.SizeListener listener;

    public SizeListenerHolder(StorageStatReporter.SizeListener listener) {
        this.listener = listener;
    }
}
