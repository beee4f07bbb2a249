package app.report;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

/**
 * Holds a SizeListener so it can be passed where an IPackageStatsObserver is expected.
 */
public final class SizeListenerHolder extends IPackageStatsObserver.Stub {
    public final StorageStatReporter.SizeListener listener;

    public SizeListenerHolder(StorageStatReporter.SizeListener listener) {
        this.listener = listener;
    }

    /** Hands the package's total size in bytes to the listener, or 0 when the query failed. */
    @Override
    public final void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
        listener.onSizeComputed(succeeded && stats != null ? stats.codeSize + stats.dataSize + stats.cacheSize
                + stats.externalCodeSize + stats.externalDataSize + stats.externalCacheSize
                + stats.externalMediaSize + stats.externalObbSize : 0L);
    }
}
